#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, patches their res/ for Debian's aapt (v1), then runs aapt over the app's res and
# every AAR's res: it writes R.java for the app and for each library package, and the resource apk that Robolectric
# reads through com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <target dir> [<R output dir>]
set -euo pipefail
base=$1
target=$2
rout=${3:-$target/generated-sources/aapt}
fwres=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$fwres" ]; then
    sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
    $sudo apt-get install -y aapt android-framework-res >/dev/null 2>&1 \
        || { $sudo apt-get update >/dev/null && $sudo apt-get install -y aapt android-framework-res >/dev/null; }
fi

# 1. Unpack and patch each AAR once (a stamp file per AAR).
for kind in main test; do
    [ -d "$target/aar/$kind-files" ] || continue
    for aar in "$target/aar/$kind-files"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/$kind/$name"
        [ -f "$dir/.unpacked" ] && continue
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -d "$dir/res" ]; then
            for d in "$dir"/res/*-v[0-9]*; do
                [ -d "$d" ] || continue
                v=${d##*-v}; v=${v%%-*}
                if [ "$v" -gt 29 ] 2>/dev/null; then
                    find "$d" -name '*.xml' -print0 | xargs -0 -r perl -i -pe 's{\@android:color/system_[a-z0-9_]+}{\@android:color/black}g; s{\s+android:lStar="[^"]*"}{}g;'
                fi
            done
            # <macro> (aapt2 only): inline each @macro/n with its value, then drop the definitions.
            macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dir/res" 2>/dev/null || true)
            if [ -n "$macros" ]; then
                printf '%s\n' "$macros" > "$dir/.macros"
                find "$dir/res" -name '*.xml' -print0 | MACROS="$dir/.macros" xargs -0 perl -i -e '
                    open(my $f, "<", $ENV{MACROS}) or die; my %m;
                    while (<$f>) { $m{$1} = $2 if /<macro name="([^"]+)">([^<]*)<\/macro>/ }
                    close $f;
                    while (<>) { s{<macro name="[^"]+">[^<]*</macro>}{}g; s{\@macro/([A-Za-z0-9_]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge; print }'
            fi
            find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -i -pe '
                s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
                s{<id name="([^"]+)">\s*</id>}{<item type="id" name="$1"/>}g;
                s{(<attr\b[^>]*)>}{ my $t=$1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; "$t>" }ge;
                s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
                s{<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
            find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -i -pe 's{"\@id/}{"\@+id/}g'
        fi
        touch "$dir/.unpacked"
    done
done

# 2. aapt over the app's res and every main AAR's res.
args=()
pkgs=()
for dir in "$target"/aar/main/*/; do
    # The old support library is there for its classes only; AndroidX holds the same resources.
    case $(basename "$dir") in support-*) ;; *) [ -d "$dir/res" ] && args+=(-S "$dir/res") ;; esac
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        p=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$p" ] && pkgs+=("$p")
    fi
done
# com.tapjoy.sdk: the resource package of the Tapjoy stand-in (stubs/java); its strings stand in the app's res.
pkgs+=(com.tapjoy.sdk)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.calvanor.calvanor' | paste -sd: -)
mkdir -p "$rout" "$target/robolectric"
res=()
[ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$fwres" \
    "${res[@]}" "${args[@]}" "${assets[@]}" \
    -J "$rout" --output-text-symbols "$target/robolectric" \
    -F "$target/robolectric/resources.ap_"

# Each library package gets a small R whose inner classes extend the app's (field look-ups walk the superclasses).
app_r="$rout/com/calvanor/calvanor/R.java"
perl -i -pe 's/public static final class/public static class/' "$app_r"
kinds=$(grep -oE 'public static class [a-z_]+' "$app_r" | awk '{print $4}')
for p in ${extra//:/ }; do
    d="$rout/${p//.//}"; mkdir -p "$d"
    {
        echo "package $p;"
        echo "public final class R {"
        for k in $kinds; do echo "    public static class $k extends com.calvanor.calvanor.R.$k {}"; done
        echo "}"
    } > "$d/R.java"
done

# 3. Tell Robolectric where the resource apk is.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=com.calvanor.calvanor
EOF
