#!/bin/sh
# Build step that Maven (antrun) runs before compiling: puts the classes of the AAR dependencies on
# the class paths and compiles src/main/res with Debian's aapt, each resource keeping the id that
# the committed R.java gives it. Usage: sh aapt.sh <Maven's target folder>
set -e
cd "$(dirname "$0")"
t=$1

# AARs of $1 (copied there by the dependency plugin), but for those of $3: their jars unzipped into
# the class folder $2.
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    if [ -e "$3/$(basename "$aar")" ]; then continue; fi
    dir=$t/aar-jars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aars/main" "$t/classes" /nonexistent
unpack "$t/aars/test" "$t/test-classes" "$t/aars/main"

# public.xml: the R.java ids of the names that res/ defines (aapt refuses a public undefined name).
rm -rf "$t/res" && cp -r src/main/res "$t/res"
{
  for f in "$t"/res/*/*; do
    type=$(basename "$(dirname "$f")"); type=${type%%-*}
    [ "$type" = values ] || echo "$type $(basename "${f%%.*}")"
  done
  sed -n -e 's/.*<\(string\|color\) name="\([^"]*\)".*/\1 \2/p' \
    -e 's/.*<item type="\([a-z]*\)" name="\([^"]*\)".*/\1 \2/p' "$t"/res/values/*.xml
} > "$t/defined-resources.txt"
awk 'NR == FNR { defined[$1 " " $2] = 1; next }
  /static final class/ { type = $5 }
  $1 == "public" && $3 == "int" && $5 == "=" {
    id = $6; sub(";", "", id)
    if (defined[type " " $4]) printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, $4, id
  }
  BEGIN { print "<resources>" } END { print "</resources>" }' \
  "$t/defined-resources.txt" src/main/java/com/alsatro/fms/R.java > "$t/res/values/public.xml"

# The R classes of the libraries that read their resources at run time; the app's own R.java is
# committed, so aapt writes it to a throwaway package.
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml -S "$t/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  -J "$t/generated-sources/r" --custom-package build.unused \
  --extra-packages com.bumptech.glide:androidx.core:com.google.android.gms.common
rm -rf "$t/generated-sources/r/build"

# Robolectric reads the compiled resources, manifest and assets from here.
mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
