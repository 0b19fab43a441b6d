#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the resolved AARs to $TARGET/aar/{compile,test}/.
#  1. every AAR's classes.jar (+ libs/*.jar) is unpacked into $TARGET/classes (compile scope) or
#     $TARGET/test-classes (test scope): the only class path entries that kotlinc, javac and
#     surefire all see without system-scope hacks. A duplicate file across AARs fails the build.
#  2. aapt (aapt1, Debian) links app res + every AAR's res against framework-res.apk (API 29):
#     -> $TARGET/aapt/resources.ap_ (binary resources for Robolectric)
#     -> $TARGET/generated-sources/aapt/<lib pkg>/R.java for every AAR package (--extra-packages)
#  3. the app's own R.java is NOT generated: the committed src/main/java/<pkg>/R.java is checked
#     against aapt's table for every resource res/ ships (ids pinned by res/values/public.xml),
#     and aapt's copy is deleted.
#  4. $TARGET/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
export LC_ALL=C
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

for tool in "$AAPT" unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

MAIN=$BASEDIR/src/main
WORK=$TARGET/aapt
GEN=$TARGET/generated-sources/aapt
STAMP=$WORK/.done
APP_R=$MAIN/java/${APP_PACKAGE//.//}/R.java

# up to date? (inputs: this script, the AARs, res/, assets/, the manifest, the committed R.java)
if [ -f "$STAMP" ] && [ -z "$(find "$0" "$TARGET/aar" "$MAIN/res" "$MAIN/AndroidManifest.xml" "$APP_R" \
      $( [ -d "$MAIN/assets" ] && echo "$MAIN/assets" ) -newer "$STAMP" 2>/dev/null | head -n1)" ]; then
  echo "android-prep: up to date"
  exit 0
fi
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/aar" "$WORK/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

RES_ARGS=()
PKGS=()
: > "$WORK/class-files.txt"

aapt1_compat() {  # AARs are built for aapt2; make their res/values digestible for aapt1 + API-29 framework
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  # <id name=".."/>: aapt2-only shorthand (activity, savedstate, lifecycle), aapt1 says "Found tag id where item is expected"
  # android:lStar: API 31 attr in androidx.core's styleable ColorStateListItem, unknown to the API-29 framework-res.apk
}

unpack_scope() {   # $1 = compile|test   $2 = class output dir
  local scope=$1 dest=$2 aar name d pkg j
  [ -d "$TARGET/aar/$scope" ] || return 0
  for aar in "$TARGET/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    d=$WORK/aar/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -Z1 "$j" | grep -v '/$' | grep -vx 'META-INF/MANIFEST.MF' | sed "s|\$|	$name|" >> "$WORK/class-files.txt" || true
      unzip -qo "$j" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt1_compat "$d/res"
      RES_ARGS+=(-S "$d/res")
      PKGS+=("$pkg")
    fi
  done
}
unpack_scope compile "$TARGET/classes"
unpack_scope test "$TARGET/test-classes"

dups=$(cut -f1 "$WORK/class-files.txt" | sort | uniq -d)
if [ -n "$dups" ]; then
  echo "android-prep: the same file comes from several AARs (one would overwrite the other):" >&2
  for f in $dups; do grep -F "$f	" "$WORK/class-files.txt" >&2; done
  exit 1
fi

[ -d "$MAIN/assets" ] && cp -r "$MAIN/assets/." "$WORK/assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# foregroundServiceType="specialUse" is an API-34 flag the API-29 framework-res.apk lacks: aapt1 gets
# the manifest without it (Robolectric reads the real one, see test_config.properties below)
sed 's/ android:foregroundServiceType="specialUse"//' "$MAIN/AndroidManifest.xml" > "$WORK/AndroidManifest.xml"

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$WORK/AndroidManifest.xml" \
  -S "$MAIN/res" "${RES_ARGS[@]}" \
  -A "$WORK/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$WORK/resources.ap_"

# ---- committed R.java must agree with aapt's table -------------------------------------------
APP_DIR=${APP_PACKAGE//.//}
COMMITTED=$APP_R
GENERATED=$GEN/$APP_DIR/R.java
r_fields() {  # prints "type.name=0x..." for every int field of an R.java (any layout)
  awk '{
    line = $0
    while (match(line, /class[ \t]+[A-Za-z_][A-Za-z0-9_]*|int[ \t]+[A-Za-z_][A-Za-z0-9_]*[ \t]*=[ \t]*0x[0-9a-fA-F]+/)) {
      tok = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
      if (tok ~ /^class/) { sub(/^class[ \t]+/, "", tok); cls = tok }
      else { sub(/^int[ \t]+/, "", tok); gsub(/[ \t]/, "", tok); split(tok, kv, "="); print cls "." kv[1] "=" tolower(kv[2]) }
    }
  }' "$1" | sort -t= -k1,1
}
if [ -f "$COMMITTED" ]; then
  # only resources that res/ defines are compared: an R.java field whose resource the project
  # does not ship stays unresolved, and nothing may use it
  r_fields "$GENERATED" > "$WORK/R.generated.txt"
  r_fields "$COMMITTED" > "$WORK/R.committed.txt"
  drift=$(join -t= "$WORK/R.committed.txt" "$WORK/R.generated.txt" | awk -F= '$2 != $3')
  if [ -n "$drift" ]; then
    echo "android-prep: $COMMITTED disagrees with the aapt resource table (pin ids in res/values/public.xml):" >&2
    echo "$drift" | awk -F= '{print "  " $1 "  R.java: " $2 "  aapt: " $3}' >&2
    exit 1
  fi
  echo "android-prep: R.java OK ($(join -t= "$WORK/R.committed.txt" "$WORK/R.generated.txt" | wc -l) shipped ids match)"
  rm "$GENERATED"
fi

# ---- Robolectric: binary resources from the .ap_ ----------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_merged_assets=$WORK/assets
android_custom_package=$APP_PACKAGE
EOF
echo "android-prep: $(ls "$TARGET"/aar/*/*.aar | wc -l) AARs, ${#PKGS[@]} R packages, $(wc -l < "$WORK/class-files.txt") files unpacked"
touch "$STAMP"
