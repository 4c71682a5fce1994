#!/usr/bin/env bash
# Unpacks the AARs that Maven lists ($1, ':'-separated): their classes go to target/classes, their
# resources beside the app's. Then Debian's aapt makes the R classes and target/app.apk (resources,
# assets), which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aars
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    d="$out/$(basename "$aar" .aar)"
    mkdir -p "$d" && (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && (cd target/classes && unzip -qo "../../$d/classes.jar")
    if [ -d "$d/res" ]; then
        # aapt 10 rejects <id name=".."/> in values files.
        { grep -rlE "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/app.apk
