#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes and
# links the app's, Capacitor's and the AARs' resources and assets with Debian's aapt.
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/assets $t/r && mkdir -p $t/aar/x $t/assets $t/r $t/classes/com/android/tools
res=(-S src/main/res -S $cap/res) packages=
for aar in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -d "$d/assets" ] || cp -r "$d/assets/." $t/assets
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt1 knows neither <id name="x"/> nor attributes newer than API 29.
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d"/res/values/*.xml
    grep -rl android:windowSplashScreen "$d/res" | xargs -r rm
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -F $t/resources.apk -m -J $t/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=ru.talvibex.app
PROPS
