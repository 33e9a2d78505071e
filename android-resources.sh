#!/bin/sh
# The Android resource step of the Maven build (run by exec-maven-plugin from pom.xml): unpacks the
# AARs that maven-dependency-plugin copied, puts their classes on the class paths, links the app's
# and the libraries' resources and assets with Debian's aapt2 into target/resources.ap_ (which
# Robolectric reads) and compiles the libraries' R classes. The app keeps its hand-written R.java.
set -e
cd "$(dirname "$0")/target"
rm -rf r res && mkdir -p r res classes test-classes
packages=
for aar in aar/*/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "res/$(basename "$d").zip"; fi
  if [ -s "$d/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt2 compile --dir ../src/main/res -o app-res.zip
overlays=
for f in res/*.zip; do overlays="$overlays -R $f"; done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  -A ../src/main/assets --auto-add-overlay --java r --extra-packages "${packages#:}" \
  -o resources.ap_ app-res.zip $overlays
rm r/com/example/app/R.java
javac -d classes $(find r -name R.java)
