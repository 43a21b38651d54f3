#!/bin/sh
# Prints the name of the volume with the given UUID, as the host's diskutil gives it.
diskutil info "$1" | sed -n 's/^ *Volume Name: *//p'
