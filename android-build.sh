#!/usr/bin/env bash
# Part of the build, run by Maven before the compile: Maven puts no AAR on a class path, so this
# unpacks the libraries that maven-dependency-plugin copied to target/deps, links every resource
# with Debian's aapt2, compiles the libraries' R classes and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/res" "$T/r"
mkdir -p "$T/aar" "$T/res" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
pacotes=()
for escopo in main test; do
  saida=$T/classes
  [ $escopo = test ] && saida=$T/test-classes
  for f in "$T/deps/$escopo"/*; do
    nome=$(basename "$f")
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$saida"; continue; fi
    d=$T/aar/$nome
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$saida"
    done
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$T/res/$nome.zip"; fi
  done
done

# androidx.core declares android:attr/lStar (API 31), which API 29's framework-res.apk lacks: a second
# apk for package "android" holds just that attribute, under its real id.
L=$T/aar/lstar
mkdir -p "$L/res/values"
echo '<manifest package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/lstar.xml"
aapt2 compile --dir "$L/res" -o "$L/res.zip"
aapt2 link -x --manifest "$L/AndroidManifest.xml" -o "$L/lstar.apk" "$L/res.zip"

aapt2 compile --dir src/main/res -o "$T/res/app.zip"
libs=()
for z in "$T"/res/*.zip; do [ "$z" != "$T/res/app.zip" ] && libs+=(-R "$z"); done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk -I "$L/lstar.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --java "$T/r" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -o "$T/app.ap_" "${libs[@]}" -R "$T/res/app.zip"

# The app's own R is src/main/java/br/com/bratavo/app/R.java; public.xml keeps its numbers.
rm -rf "$T/r/br/com/bratavo/app"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=br.com.bratavo.app
EOF
