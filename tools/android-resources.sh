#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder as $1, after the AARs were copied into
# target/aar (and the test-only ones into target/aar-test):
#  - unpacks each AAR, and its classes.jar and libs/*.jar onto the class path (target/classes, or
#    target/test-classes for the test-only ones);
#  - rewrites the parts of AAR resources made for aapt2 that Debian's aapt 10 rejects;
#  - runs aapt: R.java into target/generated-sources/r, the resources into target/resources.ap_;
#  - writes the config that tells Robolectric where the manifest and the resources are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of copied AARs, $2 class folder
    mkdir -p "$2"
    for aar in "$1"/*/*.aar; do
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=()
packages=()
for dir in "$target"/aar-unpacked/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res="$dir/res"
    # folders for API 30 and above are aapt2's alone
    find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' \
        -exec rm -rf {} +
    find "$res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
        s{(<declare-styleable.*?</declare-styleable>)}{my $s = $1; $s =~ s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g;
            $s =~ s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; $s}gse;
    ' {} +
    find "$res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixtemex.android.app
EOF
