#!/bin/sh
# Builds every module and runs all tests: installs from Debian's packages what the preference
# page tests need, starts Redmine for the Redmine part's tests, and runs Maven under Xvfb.
set -e
cd "$(dirname "$0")"
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! dpkg -s xvfb xauth libgtk-3-0 curl >/dev/null 2>&1; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q xvfb xauth libgtk-3-0 curl
fi
eval "$(./redmine-server.sh)"
export REDMINE_URL REDMINE_API_KEY
xvfb-run -a mvn -B verify
