#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): puts the classes of every AAR on the class path,
# makes R for the app and every library package with Debian's aapt, builds the resources apk and
# writes the settings that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# What aapt v1 can't read in newer AAR resources: <id/> tags, attrs repeated in one styleable,
# folders for API 30 and later.
fix_res() {
  rm -rf "$1"/*-v3[0-9]*
  python3 - "$1" <<'PY'
import pathlib, re, sys
res = pathlib.Path(sys.argv[1])
fractions = set()
for f in res.glob('values*/*.xml'):
    fractions |= set(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', f.read_text(encoding='utf-8')))
for f in res.glob('values*/*.xml'):
    s = f.read_text(encoding='utf-8')
    for name in fractions:
        s = s.replace('@dimen/' + name + '<', '@fraction/' + name + '<')
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    def dedupe(m):
        seen = set()
        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', one, m.group(0), flags=re.S)
    s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
    f.write_text(s, encoding='utf-8')
for f in pathlib.Path(sys.argv[1]).glob('*/*.xml'):
    if not f.parent.name.startswith('values'):
        s = f.read_text(encoding='utf-8')
        f.write_text(s.replace("\"@id/", "\"@+id/"), encoding='utf-8')
PY
}

# AAR classes (classes.jar and libs/*.jar) unpacked into target/classes, once per AAR.
packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null
    done
    [ -d "$dir/res" ] && fix_res "$dir/res"
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# android:lStar (API 31) is missing from Debian's API 29 framework: a tiny "android" package
# declares it with its public id.
L="$T/lstar"
if [ ! -f "$L/lstar.apk" ]; then
  mkdir -p "$L/res/values"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$L/AndroidManifest.xml"
  printf '<resources>\n<attr name="lStar" format="float"/>\n<public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n' > "$L/res/values/attrs.xml"
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FRAMEWORK" -F "$L/lstar.apk"
fi

extra=$(printf '%s:' in.torvenor.sdk.kyc "${packages[@]}"); extra=${extra%:}
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
{ aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -I "$L/lstar.apk" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"; } 2>&1 | { grep -v 'ResourceType W' || true; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.vellalor.flip_mobile
EOF
