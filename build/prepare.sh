#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the classpath, res into aapt), makes R with
# Debian's aapt against its framework-res, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"

unpack() { # $1 aar, $2 where its classes go
    local d="$T/aar/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'
    done
    return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# aapt v1 rejects three forms used by these AARs: rewrite the unpacked copies.
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
find "$T/aar" -path '*/res/values*/*.xml' -exec perl -0pi -e 's#(<declare-styleable.*?</declare-styleable>)#my $s=$1; $s=~s/<attr format="[^"]*" (name="android:)/<attr $1/g; $s=~s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s#gse' {} +
find "$T/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +

res=(-S src/main/res)
pkgs=()
for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$FW" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.alvaza.vpn
PROPS
