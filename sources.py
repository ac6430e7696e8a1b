#!/usr/bin/env python3
"""Copies src/main/java to target/src-main, leaving out the files listed (one path a line, under
src/main/java) in the pom's <excluded.sources> property: the first-commit files that do not
compile yet. Usage: sources.py BASEDIR "LIST"."""
import os, shutil, sys

base, listed = os.path.abspath(sys.argv[1]), sys.argv[2] if len(sys.argv) > 2 else ''
excluded = {l.strip() for l in listed.splitlines() if l.strip()}
src, dst = os.path.join(base, 'src/main/java'), os.path.join(base, 'target/src-main')
shutil.rmtree(dst, ignore_errors=True)
shutil.copytree(src, dst, ignore=lambda d, names: [n for n in names
                if os.path.relpath(os.path.join(d, n), src) in excluded])
print('sources: %d file(s) left out of the build' % len(excluded))
