#!/usr/bin/env bash
# Runs every launcher script of src/main/resources/launcher/ on a fresh store (one JVM a script) and fails where a
# command ended in an exception (or the launcher itself did, or background work it awaited): a line 'failed: ...' or 'background work failed: ...' or '[error] <...>: <...Exception|Error>' (the plug-in or
# callback named before the colon may hold blanks, as 'closedCallBack null'; the code's own refusals, KDBizException, stay allowed). Output of each run: target/scripts/<name>.out.
set -u
cd "$(dirname "$0")/.."
mvn -B -q -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt 2>/dev/null \
  || mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p target/scripts
bad=0
for script in src/main/resources/launcher/*.txt; do
  name=$(basename "$script" .txt)
  java -cp "target/classes:$(cat target/cp.txt)" kd.bos.launcher.Launcher "$script" > "target/scripts/$name.out" 2> "target/scripts/$name.err" \
    || echo "failed: the launcher ended with exit code $? (target/scripts/$name.err)" >> "target/scripts/$name.out"
  # each failure after the command it ended ('out line N: > command => failure'), so that the step is known from this output alone
  found=$(awk '/^> /{command=$0} /^ *(background work )?failed: |\[error\] [^:]*: [A-Za-z0-9_.]*(Exception|Error)/ && !/KDBizException/ {print "out line " NR ": " command " =>" $0}' "target/scripts/$name.out")
  if [ -n "$found" ]; then
    echo "script $name: FAILED"; echo "$found" | head -5; bad=1
  else
    echo "script $name: ok"
  fi
done
exit $bad
