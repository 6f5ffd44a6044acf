#!/bin/sh
# The program RtsOrigin2EQIM runs for each origin it issues first, with the arguments
# date time lat lon depth magtype mag rms nphases; this one appends them to log/eqim-program.log.
echo "$(date '+%F %T') $*" >> log/eqim-program.log
