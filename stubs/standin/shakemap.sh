#!/bin/sh
# Stand-in for the shake-map program GMMain runs as "/bin/sh <prog> -event <id>" (the real one can't
# be had): appends how it was called and the input files it was given (<data>/<id>/input/*, data =
# $SHAKEMAP_DATA or shakemap/data, GMParams.xmlDir) to $SHAKEMAP_LOG or shakemap/shakemap.log.
data=${SHAKEMAP_DATA:-shakemap/data}
log=${SHAKEMAP_LOG:-shakemap/shakemap.log}
id= prev=
for a in "$@"; do [ "$prev" = -event ] && id=$a; prev=$a; done
mkdir -p "$(dirname "$log")"
{
	echo "$(date -u '+%Y-%m-%d %H:%M:%S') in $(pwd): $0 $*"
	for f in "$data/$id/input"/*; do
		[ -n "$id" ] && [ -f "$f" ] && { echo "--- $f"; cat "$f"; }
	done
} >> "$log"
[ -n "$id" ] || { echo "usage: $0 -event <id>" >&2; exit 1; }
