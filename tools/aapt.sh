# Makes R for the app and for each support library (AAR), and the resource apk that Robolectric reads.
set -euo pipefail; shopt -s nullglob
T=target; mkdir -p "$T/classes" "$T/generated-sources/r"; res=() pkgs=()
for f in "$T"/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d" && unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 '' -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
