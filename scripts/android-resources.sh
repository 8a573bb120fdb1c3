#!/usr/bin/env bash
# Build step run by Maven at generate-sources (there is no Android Gradle plugin here):
#  - puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, test-only AARs in
#    target/test-classes),
#  - compiles every library's and the app's resources with aapt2 and links them into target/aapt/resources.ap_
#    (read by Robolectric), generating R for the app and for each library package with resources,
#  - writes BuildConfig and the manifest copy that tests use.
# Usage: android-resources.sh <target dir> <app package>
set -euo pipefail
target=$1
app_package=$2
basedir=$(cd "$(dirname "$0")/.." && pwd)
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
[ -x "$aapt2" ] || aapt2=$(command -v aapt2)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
gen=$target/generated-sources/aapt
mkdir -p "$work/compiled" "$work/libs" "$gen" "$target/classes" "$target/test-classes"

extract_classes() { # <aar> <classes dir>
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -rf "$tmp"
}

# Library classes and resources, redone only when the set of AARs changes.
stamp_now=$(ls "$target"/aars/main "$target"/aars/test 2>/dev/null | md5sum | cut -d' ' -f1)
if [ "$(cat "$work/aars.stamp" 2>/dev/null)" != "$stamp_now" ]; then
  rm -rf "$work/compiled" "$work/libs" "$work/lib-assets"
  mkdir -p "$work/compiled" "$work/libs" "$work/lib-assets"
  : > "$work/extra-packages"
  for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    extract_classes "$aar" "$target/classes"
    lib=$work/libs/$name
    mkdir -p "$lib"
    unzip -q -o "$aar" 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' -d "$lib" 2>/dev/null || true
    if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
      "$aapt2" compile --dir "$lib/res" -o "$work/compiled/$name.zip"
    fi
    if [ -s "$lib/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1 >> "$work/extra-packages"
    fi
    [ -d "$lib/assets" ] && cp -r "$lib/assets/." "$work/lib-assets/"
  done
  for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || extract_classes "$aar" "$target/test-classes"
  done
  # Debian's framework-res.apk is API 29: declare the one newer attribute that androidx.core uses, at its real id.
  mkdir -p "$work/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
  cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  "$aapt2" compile --dir "$work/lstar/res" -o "$work/lstar.zip"
  "$aapt2" link -o "$work/lstar.apk" --manifest "$work/lstar/AndroidManifest.xml" "$work/lstar.zip"
  echo "$stamp_now" > "$work/aars.stamp"
fi

# The app's own resources and assets, every build.
rm -rf "$work/app.zip" "$work/assets" "$gen"
mkdir -p "$work/assets" "$gen"
"$aapt2" compile --dir "$basedir/src/main/res" -o "$work/app.zip"
cp -r "$work/lib-assets/." "$work/assets/"
[ -d "$basedir/src/main/assets" ] && cp -r "$basedir/src/main/assets/." "$work/assets/"
# The manifest Robolectric reads (from target/aapt/resources.ap_): the app's, plus the host activity that
# createComposeRule() starts.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>|' \
  "$basedir/src/main/AndroidManifest.xml" > "$work/AndroidManifest-test.xml"

overlays=()
for zip in "$work"/compiled/*.zip; do overlays+=(-R "$zip"); done
"$aapt2" link -o "$work/resources.ap_" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$work/AndroidManifest-test.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$work/app.zip" -A "$work/assets" --java "$gen" \
  --extra-packages "$(sort -u "$work/extra-packages" | grep -vx "$app_package" | paste -sd:)"

version_code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$basedir/src/main/AndroidManifest.xml")
version_name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$basedir/src/main/AndroidManifest.xml")
mkdir -p "$gen/${app_package//.//}"
cat > "$gen/${app_package//.//}/BuildConfig.java" <<JAVA
package $app_package;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$app_package";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = $version_code;
  public static final String VERSION_NAME = "$version_name";
}
JAVA

