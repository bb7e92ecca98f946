#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources, argument: the
# plugin class path holding the manifest merger). It unpacks the AARs, merges the manifests, makes
# R and the resource table with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
MERGER_CP="$1"
APP=com.lorronia.contactconverter
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

inputs=$(find src/main/res src/main/AndroidManifest.xml stubs/res stubs/AndroidManifest.xml "$T/aars.txt" "$0" -newer "$T/android.stamp" 2>/dev/null | head -1 || true)
if [ -f "$T/android.stamp" ] && [ -z "$inputs" ]; then
    echo "android resources up to date"
    exit 0
fi

rm -rf "$T/aars" "$T/assets" "$T/r-java" "$T/android"
mkdir -p "$T/aars" "$T/assets" "$T/r-java" "$T/android" "$T/classes" "$T/test-classes/com/android/tools"

libs=()      # unpacked library folders, each with AndroidManifest.xml and maybe res/ and R.txt
IFS=: read -r -a aars < "$T/aars.txt" || true
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir="$T/aars/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
    if [ -d "$dir/res" ]; then
        # aapt v1 can't read some newer resource syntax: patch it.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    libs+=("$dir")
done
libs+=("stubs")

manifests=()
for lib in "${libs[@]}"; do [ -f "$lib/AndroidManifest.xml" ] && manifests+=("$lib/AndroidManifest.xml"); done
java -cp "$MERGER_CP" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${manifests[*]}")" --property PACKAGE=$APP --remove-tools-declarations \
    --out "$T/android/AndroidManifest.xml" > "$T/android/merger.log" 2>&1 \
    || { cat "$T/android/merger.log"; exit 1; }

res_args=(-S src/main/res)
for lib in "${libs[@]}"; do [ -d "$lib/res" ] && res_args+=(-S "$lib/res"); done
aapt package -f -m --auto-add-overlay -M "$T/android/AndroidManifest.xml" "${res_args[@]}" -A "$T/assets" \
    -I $FRAMEWORK -J "$T/r-java" --output-text-symbols "$T/android" -F "$T/resources.ap_"

# stubs/res has no R.txt of its own: make one the same way.
mkdir -p "$T/android/stubs"
aapt package -f -m -M stubs/AndroidManifest.xml -S stubs/res -I $FRAMEWORK -J "$T/android/stubs" \
    --output-text-symbols "$T/android/stubs"

# One R class per library package, holding that library's symbols with the app's final ids.
python3 - "$T" "${libs[@]}" <<'EOF'
import os, re, sys
target, libs = sys.argv[1], sys.argv[2:]
final = {}
for line in open(os.path.join(target, "android", "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    final[(typ, name)] = (kind, value)
for lib in libs:
    rtxt = os.path.join(target, "android", "stubs", "R.txt") if lib == "stubs" else os.path.join(lib, "R.txt")
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
    classes = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in final:
            continue
        kind, value = final[(parts[1], parts[2])]
        jtype = "int[]" if kind == "int[]" else "int"
        value = "{ " + value.strip().strip("{}").strip() + " }" if kind == "int[]" else value
        classes.setdefault(parts[1], []).append(f"        public static {jtype} {parts[2]} = {value};")
    out = os.path.join(target, "r-java", *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ, fields in classes.items():
            f.write(f"    public static final class {typ} {{\n" + "\n".join(fields) + "\n    }\n")
        f.write("}\n")
EOF

cat > "$T/r-java/${APP//.//}/BuildConfig.java" <<EOF
package $APP;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "$APP";
}
EOF
find "$T/r-java" -name '*.java' > "$T/android/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/android/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF
touch "$T/android.stamp"
