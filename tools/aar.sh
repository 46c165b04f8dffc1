#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied into target/aar usable without Gradle or an Android SDK:
# their classes (and libs/*.jar) go into target/classes, aapt1 compiles app + library res into a resource APK
# and R classes (app package + every library package), and test_config.properties points Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=target; mkdir -p $T/classes
res=(); libs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d $d/res ]; then res+=(-S "$d/res"); libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
done
# API 30+ resource folders need a newer android.jar than aapt1's API-29 framework-res: drop them.
find $T/aar/*/res -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
# aapt1 predates syntax that aapt2 accepts: <id name=..>, <macro> (expanded here), format= on android: attrs.
sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1([<"])|\2\\1|g#p' $T/aar/*/res/values/values.xml > $T/macros.sed
fix=$(grep -rlE '%</dimen>|<id name=|<macro |@macro/|<attr format="[^"]*" name="android:|"@id/' $T/aar/*/res || true)
[ -z "$fix" ] || sed -i -E -f $T/macros.sed -e '/<macro /d' -e 's#<id name=#<item type="id" name=#' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#' -e 's#"@id/#"@+id/#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#' $fix
# androidx.core's styleables name android:lStar (API 31), unknown to framework-res 29: a tiny extra "android"
# package declares it under its public id (android.R.attr.lStar = 0x01010647) for aapt's -I.
mkdir -p $T/fwx/res/values
echo '<manifest package="android"/>' > $T/fwx/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/fwx/res/values/public.xml
aapt package -f -x -M $T/fwx/AndroidManifest.xml -S $T/fwx/res -F $T/fwx.apk
# R: aapt writes the app's R.java once; each library package that bytecode uses (grep for "pkg/R$")
# gets an R whose nested classes extend the app's (static fields resolve through superclasses).
refs=$(grep -rhoa '[A-Za-z0-9_/]*/R\$' $T/classes | sort -u)
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1); R=$T/gen/${app//.//}/R.java
rm -rf $T/gen $T/resources.ap_ && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW -I $T/fwx.apk \
  -J $T/gen -F $T/resources.ap_ > $T/aapt.log 2>&1 || { grep -v '^ResourceType W' $T/aapt.log; exit 1; }
sed -i -e '/^ *\/\*\*/,/\*\//d' -e 's/public static final class/public static class/' $R
for p in $(printf '%s\n' "${libs[@]}" | sort -u); do
  if [ "$p" != "$app" ] && grep -qF "${p//.//}/R\$" <<< "$refs"; then mkdir -p $T/gen/${p//.//}
    { echo "package $p; public final class R {"; sed -n "s/^ *public static class \([a-z_]*\) .*/public static final class \1 extends $app.R.\1 {}/p" $R; echo "}"; } > $T/gen/${p//.//}/R.java
  fi
done
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
# The app's own package `fonts` makes target/classes/fonts/, which Robolectric's native runtime would take for
# its fonts folder (it looks up the resource "fonts/"): test-classes comes first on the class path, so the
# native runtime's own fonts ($1, the nativeruntime-dist-compat jar) are put there.
rm -rf $T/test-classes/fonts; unzip -qo "$1" 'fonts/*' -d $T/test-classes
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" $app > $T/test-classes/com/android/tools/test_config.properties
