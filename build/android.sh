#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources that are in the build to target/java,
# unpacks the AARs (classes into target/classes, res/ for aapt2), jetifies the old jars that name
# android.support types, and links the resources with Debian's aapt2 into R classes and target/resources.ap_
# (resources that the code names by their numeric id keep it: build/stable-ids.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# classes of an earlier build must not stand in for sources that are out of this one
rm -rf $T/java $T/res $T/flat $T/classes && mkdir -p $T/java $T/classes $T/res $T/flat

# sources: all of src/main/java but the lines of out-of-build.txt (a file, or a folder ending in /)
grep -v -e "^#" -e "^$" ${OUT_OF_BUILD:-out-of-build.txt} | sed 's/[.]/\\./g; s/^/^/' > $T/out-of-build.re || true
(cd src/main/java && find . -type f -printf '%P\n' | grep -v -f ../../../$T/out-of-build.re || true) > $T/sources.txt
tar -C src/main/java -cf - -T $T/sources.txt | tar -C $T/java -xf -
# stand-ins for outside code that can't be had (each file says what it stands in for)
[ -d stubs/java ] && cp -r stubs/java/. $T/java/

packages=()
unpack() { # $1 aar or jar, $2 name
  local dir=$T/res/$2 jar=$1
  if [[ $1 == *.aar ]]; then
    mkdir -p $dir && unzip -q -o $1 -d $dir 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    jar=$dir/classes.jar
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)")
  fi
  if [[ -f $jar ]]; then
    if [[ $1 == $T/jetify/* ]]; then
      java -cp "$T/tools/*" org.pantsbuild.jarjar.Main process build/jetify.rules $jar $dir.jetified.jar
      jar=$dir.jetified.jar
    fi
    unzip -q -o $jar -d $T/classes
  fi
  if [[ -d $dir/res ]] && [[ -n "$(ls $dir/res)" ]]; then
    aapt2 compile --dir $dir/res -o $T/flat/$2.zip
  fi
}
for f in $T/aars/*.aar $T/jetify/*; do unpack $f "$(basename ${f%.*})"; done

aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
links=(); for f in $T/flat/*.zip; do [[ $f == $T/flat/app.zip ]] || links+=(-R $f); done
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  --java $T/java --extra-packages "$extra" --auto-add-overlay "${links[@]}" -R $T/flat/app.zip \
  --no-version-vectors --no-auto-version --stable-ids build/stable-ids.txt
