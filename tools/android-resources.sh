#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks the AARs it copied into target/aars and target/test-aars, puts their classes into
# target/classes and target/test-classes, and packages the app's and the libraries' resources and
# the example's assets with Debian's aapt into target/resources.apk. aapt generates R for the
# library packages that read their own R at run time; packages whose R.java is in src/main/java
# keep theirs. Robolectric finds the package through com/android/tools/test_config.properties.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
t=target
own_r=" com.welvanix.media2 com.welvanix.tools com.zennovel.musicplayer com.fennelio.colyandroidmusic androidx.recyclerview androidx.lifecycle.runtime androidx.lifecycle.viewmodel.savedstate com.google.android.play.corecommon "

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # aar folder, kind, classes folder
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        d="$t/aar/$2/$(basename "$aar" .aar)"
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
        done
    done
    return 0
}
unpack "$t/aars" main "$t/classes"
unpack "$t/test-aars" test "$t/test-classes"

res=(-S src/main/res)
extra=()
for d in "$t"/aar/main/*; do
    [ -d "$d/res" ] || continue
    # aapt 1 reads <item type="id"/>, not <id/>, and its framework-res.apk has no android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [[ "$own_r" != *" $package "* ]]; then
        extra+=("$package")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework_res" \
    "${res[@]}" \
    -A example/assets \
    -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -F "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/example/assets
PROPS
