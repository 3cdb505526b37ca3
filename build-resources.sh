# Unpacks the AARs that Maven copied to target/aar, compiles all resources with Debian's aapt (v1)
# and writes Robolectric's test_config.properties. Run by exec-maven-plugin at generate-sources.
set -euo pipefail
T=target; PKG=com.ri.rechargeportal; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r-gen $T/ids; mkdir -p $T/aar-x $T/r-gen $T/ids/values $T/classes $T/test-classes/com/android/tools
RES=(src/main/res); P=()
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/res ] || continue
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  case $d in *-24.2.0) continue;; esac   # uCrop's old support library: classes only
  # aapt v1 knows API 29: drop newer folders and rewrite what only aapt2 accepts
  find $d/res -maxdepth 1 -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  RES+=($d/res)
done
# aapt v1 wants every @id declared before it is used
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES[@]}" | sort -u |
  sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'; echo '</resources>'; } > $T/ids/values/ids.xml
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -I $FW -M $T/AndroidManifest.xml $(printf -- '-S %s ' "${RES[@]}" $T/ids) -J $T/r-gen -F $T/resources.ap_
# each library's R: empty subclasses of the app's R classes, whose fields they inherit
R=$T/r-gen/${PKG//.//}/R.java; sed -i 's/public static final class/public static class/' $R
for p in $(printf '%s\n' "${P[@]}" | sort -u); do mkdir -p $T/r-gen/${p//.//}
  { echo "package $p; public final class R {"; sed -n "s/.*public static class \([a-z]*\) {/public static class \1 extends $PKG.R.\1 {}/p" $R; echo "}"; } > $T/r-gen/${p//.//}/R.java
done
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  $PWD/$T/resources.ap_ $PWD/$T/AndroidManifest.xml $PKG > $T/test-classes/com/android/tools/test_config.properties
