#!/usr/bin/env bash
# Android part of the Maven build (no Android SDK): run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR dependency to target/aar/.
#  (a) unzips each AAR's classes.jar (and libs/*.jar) into target/classes, where javac and surefire look;
#  (b) links src/main/res with every AAR's res/ by Debian's aapt against framework-res.apk (API 29) into
#      target/aapt/resources.ap_, pinning the app's ids to the committed R.java, and compiles the R
#      classes of the library packages into target/classes (aapt's own R for the app is discarded);
#  (c) writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Needs: apt-get install -y aapt android-framework-res   (and unzip, perl, a JDK: in the image)
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target W=$PWD/target/aapt M=$PWD/src/main
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
rm -rf "$W"
mkdir -p "$W/aar" "$W/gen" "$W/ids/values" "$W/compat/values" "$T/classes" "$T/test-classes/com/android/tools"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M/AndroidManifest.xml" | head -1)

libres=() pkgs=()
for aar in "$T"/aar/*.aar; do
  x=$W/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  # library code reads its own <package>.R: generate one for every AAR with symbols
  if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
  if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    # -v30+ resources use framework attributes/colors that API 29's framework-res lacks (android:lStar, system_neutral1_*)
    for d in "$x"/res/*-v[0-9]*; do v=${d##*-v}; if [ -d "$d" ] && [ "$v" -ge 30 ]; then rm -rf "$d"; fi; done
    libres+=(-S "$x/res")
  fi
done

# Rewrite what aapt 1 cannot read in the libraries' res (all are aapt2-only forms), print the stand-ins
# for framework attributes newer than API 29 that library <declare-styleable>s name (android:lStar).
aapt dump resources "$FW" | perl -ne 'print "$1\n" if m{ android:attr/(\w+):}' > "$W/framework-attrs.txt"
perl - "$W/framework-attrs.txt" "$W/aar" > "$W/compat/values/android_attrs.xml" <<'PERL'
use strict; use warnings; use File::Find;
my ($fwlist, $root) = @ARGV; my (%fw, %macro, %txt, %compat, @files);
open my $fh, '<', $fwlist or die $!; chomp(my @fw = <$fh>); @fw{@fw} = ();
find(sub { push @files, $File::Find::name if /\.xml$/ && $File::Find::dir =~ m{/res/} }, $root);
for my $f (@files) {
  open my $h, '<', $f or die $!; local $/; $txt{$f} = <$h>;
  $macro{$1} = $2 while $txt{$f} =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg;
}
for my $f (@files) {
  my $t = $txt{$f};
  $t =~ s{<macro\s+name="[^"]+"\s*>.*?</macro>}{}sg;                           # <macro> (material >= 1.8):
  1 while $t =~ s{\@macro/([\w.]+)}{$macro{$1} // die "undefined macro $1 in $f"}ge;  # inline its value
  $t =~ s{<id\s+name=("[^"]+")\s*/>}{<item type="id" name=$1/>}g;             # <id name=".."/>
  $t =~ s{<dimen\s+name="([^"]+)"\s*>\s*([-\d.]+%p?)\s*</dimen>}{<item name="$1" type="dimen">$2</item>}g;
  $t =~ s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/[^/]+$};                  # forward @id/ refs
  $t =~ s{<attr\b[^>]*>}{my $a = $&; if ($a =~ /name="android:(\w+)"/) { my $n = $1;
      $a =~ s/\s+format="[^"]*"//g;                                          # android: attrs can't be redefined
      unless (exists $fw{$n}) { $compat{$n} = 1; $a =~ s/name="android:/name="android_/ } }
    $a}ge;                                                                   # same R field name, never set
  if ($t ne $txt{$f}) { open my $w, '>', $f or die $!; print $w $t; }
}
print qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n}, (map {qq{  <attr name="android_$_"/>\n}} sort keys %compat), "</resources>\n";
PERL

# Pin the app's resource ids to the committed R.java: one <public> per field that res/ defines (ids also
# declared, as aapt 1 checks <public> before layouts create @+id; style Foo_Bar is the style named Foo.Bar).
perl - "$M/java/${app//.//}/R.java" "$M/res" > "$W/ids/values/public.xml" <<'PERL'
use strict; use warnings; use File::Find;
my ($r, $res) = @ARGV; my (%style, %def, $type);
find(sub { return unless -f $_; my $d = $File::Find::dir; open my $h, '<', $_ or die $!; local $/; my $t = <$h>;
  $def{"id/$1"} = 1 while $t =~ /\@\+id\/(\w+)/g;
  if ($d =~ m{/values[^/]*$}) {
    while ($t =~ /<(string|color|dimen|bool|integer|style|array|string-array|integer-array|plurals)\s+name="([^"]+)"/g) {
      my ($k, $n) = ($1, $2); $k = 'array' if $k =~ /array/; (my $f = $n) =~ tr/./_/; $style{$f} = $n if $k eq 'style';
      $def{"$k/$f"} = 1 }
    $def{"$1/$2"} = 1 while $t =~ /<item\s+type="(\w+)"\s+name="(\w+)"/g;
  } elsif ($d =~ m{/(\w+?)(-[^/]*)?$}) { my $t = $1; (my $n = $_) =~ s/\..*//; $def{"$t/$n"} = 1 } }, $res) if -d $res;
open my $h, '<', $r or die "$r: $!"; $type = '';
print qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n};
while (<$h>) {
  $type = $1 if /\bclass\s+(\w+)\s*\{/;
  next unless /\bint\s+([^\s=]+)\s*=\s*(0x[0-9a-fA-F]+)\s*;/ && $def{"$type/$1"};
  my $name = $type eq 'style' && $style{$1} ? $style{$1} : $1;
  print qq{  <item type="id" name="$name"/>\n} if $type eq 'id';
  print qq{  <public type="$type" name="$name" id="$2"/>\n};
}
print "</resources>\n";
PERL

# The manifest and the app's xml may name framework attributes newer than API 29 (dataExtractionRules,
# canTakeScreenshot) or values newer than it (foregroundServiceType specialUse): aapt links copies without them; Robolectric reads the manifest
# as written, and the files in src/ stay as written for a real build.
cp "$M/AndroidManifest.xml" "$W/AndroidManifest.xml"
appres=() assets=()
if [ -d "$M/res" ]; then cp -r "$M/res" "$W/appres"; appres=(-S "$W/appres"); fi
perl -i -e 'my %fw; open my $f, "<", shift or die $!; chomp(my @a = <$f>); @fw{@a} = ();
  local $/; while (my $t = <>) { $t =~ s{\s+android:(\w+)="[^"]*"}{exists $fw{$1} && $1 ne "foregroundServiceType" ? $& : ""}ge; print $t }' \
  "$W/framework-attrs.txt" "$W/AndroidManifest.xml" $(find "$W/appres" -name '*.xml' 2>/dev/null)
if [ -d "$M/assets" ]; then assets=(-A "$M/assets"); fi
aapt package -f --auto-add-overlay -M "$W/AndroidManifest.xml" -I "$FW" \
  "${appres[@]}" -S "$W/ids" "${libres[@]}" -S "$W/compat" "${assets[@]}" \
  -m -J "$W/gen" --custom-package aapt.r -F "$W/resources.ap_"
# aapt's R (all symbols) goes to package aapt.r, not the app's: the committed R.java stays the app's R.
# Each library package gets an R whose nested classes extend aapt.r.R's (the JVM resolves a getstatic
# through superclasses): one big R to compile instead of one per package (--extra-packages: ~8 s slower).
sed -i 's/^    public static final class/    public static class/' "$W/gen/aapt/r/R.java"
types=$(sed -n 's/^    public static class \(\w*\) {$/\1/p' "$W/gen/aapt/r/R.java")
for p in "${pkgs[@]}"; do
  mkdir -p "$W/gen/${p//.//}"
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends aapt.r.R.$t {}"; done; echo "}"; } > "$W/gen/${p//.//}/R.java"
done
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$W/gen" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=$app
EOF
rm -rf "$T/aar"   # copied afresh by the next build: no stale versions
