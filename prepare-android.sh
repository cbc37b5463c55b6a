#!/usr/bin/env bash
# Run by pom.xml (exec-maven-plugin, phase generate-resources), after maven-dependency-plugin
# copied the AARs into target/aars/main and target/aars/test:
#   prepare-android.sh <target> <src/main> <app package>
# Needs Debian's packages aapt, android-framework-res and unzip, and a JDK (javac).
set -euo pipefail
target=$1; app=$2; pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip javac; do
  command -v "$tool" >/dev/null || { echo "prepare-android.sh: no '$tool' (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "prepare-android.sh: no $fw (apt-get install android-framework-res)" >&2; exit 1; }

work=$target/android
rm -rf "$work"; mkdir -p "$work/aar" "$work/gen" "$target/classes" "$target/test-classes"

# 1. Unzip every AAR. Its classes.jar and libs/*.jar go into target/classes (main AARs) or target/test-classes
#    (test AARs); its res/ folder and package name go to aapt below.
pkgs=(); resdirs=(); : > "$work/activities.xml"
for scope in main test; do
  if [ "$scope" = main ]; then out=$target/classes; else out=$target/test-classes; fi
  for aar in "$target/aars/$scope"/*.aar; do
    d=$work/aar/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      resdirs+=(-S "$d/res")
      # Debian's aapt (1, API 29) knows neither the <id name=".."/> tag nor android:lStar (API 31)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
    fi
    if [ "$scope" = test ]; then   # keep the <activity> entries of test AARs (ui-test-manifest's ComponentActivity)
      awk '/<activity([[:space:]>]|$)/ {f=1; open=1}
           f {print}
           f && open && />/ {open=0; if (/\/>[[:space:]]*$/) {f=0; next}}
           f && /<\/activity>/ {f=0}' "$d/AndroidManifest.xml" >> "$work/activities.xml"
    fi
  done
done

# 2. The manifest aapt compiles into resources.ap_ (Robolectric takes the app's activities from there): the app's,
#    given package="..." when it has none (AGP-style namespace), plus the <activity> entries of the test AARs
#    (ui-test-manifest's ComponentActivity, for createComposeRule()). There is no manifest merger here.
if grep -q '<manifest[^>]*package="' "$app/AndroidManifest.xml"; then
  cp "$app/AndroidManifest.xml" "$work/app-manifest.xml"
else
  sed "0,/<manifest\b/s//<manifest package=\"$pkg\"/" "$app/AndroidManifest.xml" > "$work/app-manifest.xml"
fi
awk -v f="$work/activities.xml" '/<\/application>/ {while ((getline l < f) > 0) print l} {print}' \
  "$work/app-manifest.xml" > "$work/AndroidManifest.xml"

# 3. Link the app's and all libraries' resources into one table (Robolectric loads it; library code looks up its
#    own strings etc. in it) and write R.java for the app and for every library package, all with the same ids.
#    The app's res/values/public.xml pins the ids its code relies on.
appres=(); [ -d "$app/res" ] && appres=(-S "$app/res")
assets=(); [ -d "$app/assets" ] && assets=(-A "$app/assets")
aapt package -f -m --auto-add-overlay \
  -M "$work/AndroidManifest.xml" "${appres[@]}" "${resdirs[@]}" "${assets[@]}" -I "$fw" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$work/gen" -F "$work/resources.ap_"

# The app's own R.java is committed (src/main/java/com/draveren/android/R.java): keep it, drop aapt's copy.
rm -f "$work/gen/${pkg//.//}/R.java"

# 4. Compile the R classes into target/classes. androidx.core's code still reads
#    R.styleable.ColorStateListItem_android_lStar (dropped above): make it an alias of the library's own lStar.
find "$work/gen" -name R.java > "$work/r-sources.txt"
xargs sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' < "$work/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 11 -d "$target/classes" @"$work/r-sources.txt"

# 5. Tell Robolectric (4.18 reads these three keys) where the manifest and the resource table are.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=$pkg
EOF
echo "prepare-android.sh: $(ls "$target/aars/main" | wc -l) main + $(ls "$target/aars/test" | wc -l) test AARs, R classes for ${#pkgs[@]} library packages + $pkg"
