#!/usr/bin/env bash
# Joins the AARs that Maven copied into target/aar* to the build and runs Debian's aapt on the
# app's resources and theirs: target/app.apk for Robolectric and the R classes of the AAR packages.
# The app's own R is the committed R.java, whose numbers res/values/public.xml keeps.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/gen" "$t/aar-x"
res=() pkgs=()
for a in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in */aar-test/*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/$out"
  [ $out = classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt 10 reads neither <id name="X"/> nor android:lStar
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk"
rm "$t/gen/com/dallanix/recorder/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dallanix.recorder
END
