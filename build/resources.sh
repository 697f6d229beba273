#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, as Android's build does: unpacks the AARs that
# Maven copied to target/aar-files (their classes go to target/classes), compiles src/main/res with
# theirs into target/resources.ap_, writes each library's R class from its R.txt with aapt's values,
# and tells Robolectric where the result lies. The app's R stays the first commit's R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r $t/aapt
mkdir -p $t/aar $t/aapt/assets $t/classes $t/generated-sources/r $t/test-config/com/android/tools
res=(-S src/main/res)
for a in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done

# What aapt v1 rejects in these AARs, rewritten to what it accepts.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
find $t/aar -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/aapt -F $t/resources.ap_ --output-text-symbols $t/aapt
rm -rf $t/aapt/com

# Each library's R holds the symbols of its R.txt, with the values that aapt gave them.
for d in $t/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  out=$t/generated-sources/r/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); value[$2 " " $3] = v; next }
    { if (!(($2 " " $3) in value)) next; type[$2] = type[$2] "    public static " $1 " " $3 " = " value[$2 " " $3] ";\n" }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (k in type) printf "  public static final class %s {\n%s  }\n", k, type[k]
      print "}"
    }' $t/aapt/R.txt "$d/R.txt" > "$out"
done

cat > $t/test-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/aapt/assets
android_custom_package=com.zalroria.epubreader
EOF
