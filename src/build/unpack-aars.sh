#!/usr/bin/env bash
# Puts the Android AARs that Maven fetched into target/aar on the classpath: unzips each one's classes.jar
# (and libs/*.jar) into target/classes, and compiles an R class per AAR package from its R.txt, with
# non-zero ids of the form 0x7fTTNNNN (AARs ship no R class, and View.setTag rejects ids below 0x02000000).
set -euo pipefail
out=target/classes; x=target/aar-x; rm -rf "$x"; mkdir -p "$out" "$x/r"
for aar in target/aar/*.aar; do
  d=$x/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x module-info.class 'META-INF/versions/*' META-INF/MANIFEST.MF -d "$out" 2>/dev/null
  done
  if [ -s "$d/R.txt" ]; then
    echo "PKG $(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"; cat "$d/R.txt"
  fi
done | awk -v dir="$x/r" '
  /^PKG /{ p = $2; pk[p] = 1; next }
  {
    t = $2; n = $3
    if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); decl = "int[] " n " = " v }
    else if (t == "styleable") decl = "int " n " = " $4
    else {
      k = t "/" n
      if (!(k in id)) { if (!(t in ti)) ti[t] = ++nt; id[k] = sprintf("0x7f%02x%04x", ti[t], ++cnt[t]) }
      decl = "int " n " = " id[k]
    }
    body[p, t] = body[p, t] "    public static final " decl ";\n"
  }
  END {
    for (p in pk) {
      f = dir "/" p "/R.java"; system("mkdir -p " dir "/" p)
      print "package " p ";\npublic final class R {" > f
      for (k in body) { split(k, a, SUBSEP); if (a[1] == p) print "  public static final class " a[2] " {\n" body[k] "  }" > f }
      print "}" > f; close(f)
    }
  }'
javac -nowarn -d "$out" $(find "$x/r" -name R.java)
