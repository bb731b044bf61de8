#!/usr/bin/env bash
# Readies the Android libraries that Maven copied as AARs into target/aar-files: unpacks each one,
# puts its classes on both class paths (target/classes) and compiles the app's resources with theirs
# (Debian's aapt) into the R classes under target/generated-sources/r and target/resources.ap_,
# the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out="${1:-target}"
mkdir -p "$out/aars" "$out/classes" "$out/generated-sources/r"
args=()
pkgs=()
for aar in "$out"/aar-files/*.aar; do
  dir="$out/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    aar="$(realpath "$aar")"
    (cd "$dir" && jar xf "$aar")
    # aapt here reads <id name="x"/> only as an item
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && jar="$(realpath "$jar")" && (cd "$out/classes" && jar xf "$jar" && rm -rf META-INF)
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
