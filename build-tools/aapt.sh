#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs that Maven copied to target/aar, puts their classes where javac
# and surefire see them, and runs Debian's aapt over the app's and the libraries' resources:
# R.java goes to target/generated-sources/aapt, the resource package to target/resources.ap_.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar/unpacked
stamp=$target/aar/.stamp

mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/aapt"

if [[ ! -f $stamp ]]; then
    rm -rf "$unpacked"
    mkdir -p "$unpacked"
    for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
        name=$(basename "$aar" .aar)
        [[ -d $unpacked/$name ]] && continue
        unzip -q -o "$aar" -d "$unpacked/$name"
        if [[ -f $target/aar/main/$name.aar ]]; then
            classes=$target/classes
        else
            classes=$target/test-aar-classes
        fi
        for jar in "$unpacked/$name/classes.jar" "$unpacked/$name"/libs/*.jar; do
            [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        # aapt v1 does not read some newer resource forms.
        if [[ -d $unpacked/$name/res ]]; then
            find "$unpacked/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
            find "$unpacked/$name/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
    touch "$stamp"
fi

resdirs=()
packages=()
for dir in "$unpacked"/*; do
    [[ -f $target/aar/main/$(basename "$dir").aar ]] || continue
    [[ -d $dir/res ]] && resdirs+=(-S "$dir/res")
    if [[ -f $dir/R.txt && -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/aapt" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
