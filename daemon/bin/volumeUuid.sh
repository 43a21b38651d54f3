#!/bin/sh
# Prints the UUID of the volume at the given path, as the host's diskutil gives it.
diskutil info "$1" | sed -n 's/^ *Volume UUID: *//p'
