#!/usr/bin/env bash
# Installs what a fresh machine lacks for the build, the hosts and the tests.
set -euo pipefail
if ! command -v mvn >/dev/null || ! command -v java >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq maven openjdk-17-jdk-headless
fi
if ! command -v zebrasrv >/dev/null || ! command -v yaz-client >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq idzebra-2.0 yaz
fi
