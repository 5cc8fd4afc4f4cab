#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the copied AARs' classes onto the class
# paths and runs Debian's aapt over the app's and the libraries' resources, which gives R.java for
# every package and target/app.apk, the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar "$t"/aars-test/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$t/classes"; [[ $aar == */aars-test/* ]] && out="$t/test-classes"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$out"
  if [[ -d $dir/res ]]; then
    # aapt v1 accepts these library resources only in older spellings.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"|\1|g' \
      -e 's|<attr\s+format="[^"]*"\s+(name="android:[^"]*")|<attr \1|g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.apk"
