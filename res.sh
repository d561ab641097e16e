#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), and runs Debian's aapt over the app's,
# Capacitor's ($1) and the AARs' resources. It writes the library R classes to
# target/generated-sources/r and the resource apk that Robolectric reads to target/resources.ap_.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither the <id name=".."/> tag nor API 31's android:lStar; a local attr
        # keeps androidx.core's R.styleable.ColorStateListItem_android_lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
        res+=(-S "$d/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    # coordinatorlayout's R is committed, with the ids that res/values/public.xml pins.
    if [ "$package" != androidx.coordinatorlayout ]; then packages=$packages:$package; fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets -A "$cap/assets" \
    --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_
# The app's R is committed.
rm $t/generated-sources/r/com/alritix/azan/R.java
