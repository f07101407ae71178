#!/usr/bin/env bash
# Run by Maven in generate-sources, with the build directory as its argument. For every AAR that
# target/aars.txt lists, it puts the real classes.jar where the android-maven-plugin extension points
# the class paths, then links the project's resources with the AARs' by Debian's aapt: the R sources
# of every package and target/resources.apk, which Robolectric reads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res)
packages=()

while IFS=: read -r group artifact _ version _ path; do
    prefix=$(tr . '\n' <<< "$group" | cut -c1 | tr -d '\n')
    name=${prefix}_${artifact}_${version}
    unzip -qo "$path" classes.jar -d "$target/unpacked-libs/$name"
    work=$target/aar-res/$name
    rm -rf "$work" && mkdir -p "$work"
    unzip -qo "$path" AndroidManifest.xml 'res/*' -d "$work" 2>/dev/null || true
    packages+=("$(grep -om1 'package="[^"]*"' "$work/AndroidManifest.xml" | cut -d'"' -f2)")
    [[ -d $work/res ]] || continue
    # aapt v1 (Android 10) reads no resources of API 31 and up, nor these newer forms.
    find "$work/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    find "$work/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr[^>]*name="android:/s#[[:space:]]format="[^"]*"##' {} +
    find "$work/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$work/res")
done < <(grep ':aar:' "$target/aars.txt" | sed 's/^[[:space:]]*//')

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
