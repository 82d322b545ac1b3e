# Unpacks the AARs' classes into target/classes; aapt makes R and target/keosklib.ap_ from all res/.
set -e
out=target/aar; rm -rf $out; mkdir -p $out target/classes target/generated-sources/r
res=(); pkgs=()
for aar in ${1//:/ }; do
  dir=$out/$(basename $aar .aar); unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d target/classes
  case $aar in */com/android/support/*) continue;; esac
  [ -d $dir/res ] && res+=(-S $dir/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J target/generated-sources/r -F target/keosklib.ap_
