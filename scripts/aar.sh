#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources) with the path of every AAR it resolved.
# Unpacks each AAR under target/aar/ and its classes.jar into target/classes, then links the
# app's resources with the AARs' into target/miragedash.apk with Debian's aapt, and compiles the
# libraries' R classes into target/classes. The app's own R.java stays as checked in.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes target/r
res=(); pkgs=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  if [ ! -e "$dir.done" ]; then
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads neither <id name=…/> nor android:lStar (newer than its framework-res)
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    touch "$dir.done"
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/miragedash.apk -m -J target/r \
  --custom-package androidx.compose.ui --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
