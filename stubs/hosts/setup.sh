#!/usr/bin/env bash
# Installs what a fresh machine lacks for the build, the hosts and the tests.
set -euo pipefail
if ! command -v mvn >/dev/null || ! command -v java >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq maven openjdk-17-jdk-headless
fi
