#!/bin/sh
# Run by Location2Database's alarm for each new event: date time lat lon depth magType mag rms nphase.
echo "$(date '+%F %T') alarm: $*" >> alarm.log
