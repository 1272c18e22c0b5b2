#!/usr/bin/env bash
# Packages src/main/res and the manifest with Debian's aapt into <target>/cansoccer.ap_.
# The committed R.java stays the R: a generated values/public.xml gives every resource that
# exists in res the id that R.java names for it (ids are all declared there too).
set -e
out=${1:-target}; res=src/main/res; gen=$out/generated-res
mkdir -p "$gen/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  awk '/public static final class/ {t=$5} /public static final int [a-zA-Z_0-9]+ = 0x/ {print t, $5, $7}' \
    src/main/java/com/miretra/cansoccer/R.java | tr -d ';' | while read -r t n id; do
    if [ "$t" = id ]; then echo "  <item type=\"id\" name=\"$n\"/>"
    elif ls "$res/$t"*/"$n".* >/dev/null 2>&1 || grep -qs "<$t name=\"$n\"" "$res"/values*/*.xml; then :
    else continue; fi
    echo "  <public type=\"$t\" name=\"$n\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$gen/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$res" -S "$gen" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/cansoccer.ap_"
