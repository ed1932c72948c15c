#!/bin/bash
set -eu
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
rm -rf $T/aar-x $T/flat $T/gen && mkdir -p $T/aar-x $T/flat $T/gen $T/classes
res=() pkgs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; res+=(-R "$T/flat/$n.zip"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/res.apk -I $FW --manifest src/main/AndroidManifest.xml $([ -d src/main/assets ] && echo -A src/main/assets) \
  --auto-add-overlay "${res[@]}" -R $T/flat/app.zip --java $T/gen
R=$T/gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$R"
for p in "${pkgs[@]}"; do
  mkdir -p "$T/gen/${p//.//}"
  { echo "package $p; public final class R {"
    sed -n "s/.*public static class \([a-z_]*\).*/  public static class \1 extends $app.R.\1 {}/p" "$R"
    echo "}"; } > "$T/gen/${p//.//}/R.java"
done
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
