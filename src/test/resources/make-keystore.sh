#!/bin/bash
# Makes test.p12 (PKCS12, password changeit), the keys and certificates of the tests.
# Key entries (each with its chain up to the root): rsa, dsa (under ca-int <- ca-root),
# ec (under ec-root), ecrsa (EC key under ca-int), expired (under ca-int, validity over),
# other (under other-root, which nothing trusts). Trusted entries: ca-root, ec-root.
set -euo pipefail
cd "$(dirname "$0")"
P=changeit
D="36500 -startdate 2020/01/01"
W=$(mktemp -d)
trap 'rm -rf "$W"' EXIT
kt() { keytool -storetype PKCS12 -storepass $P -keypass $P "$@"; }
ca() { kt -keystore "$W/ca.p12" "$@"; }
ks() { kt -keystore test.p12 "$@"; }
rm -f test.p12

# CAs, in a work keystore
ca -genkeypair -alias ca-root -keyalg RSA -keysize 2048 -validity $D -dname "CN=Test Root CA" \
   -ext bc:c -ext ku:c=keyCertSign,cRLSign
ca -genkeypair -alias ec-root -keyalg EC -groupname secp256r1 -validity $D -dname "CN=Test EC Root CA" \
   -ext bc:c -ext ku:c=keyCertSign,cRLSign
ca -genkeypair -alias other-root -keyalg RSA -keysize 2048 -validity $D -dname "CN=Other Root CA" -ext bc:c
ca -genkeypair -alias ca-int -keyalg RSA -keysize 2048 -validity $D -dname "CN=Test Intermediate CA"
ca -certreq -alias ca-int | ca -gencert -alias ca-root -validity $D -ext bc:c -ext ku:c=keyCertSign,cRLSign \
   -rfc > "$W/ca-int.pem"
ca -importcert -alias ca-int -file "$W/ca-int.pem"
for a in ca-root ec-root other-root ca-int; do ca -exportcert -alias $a -rfc > "$W/$a.pem"; done

ks -importcert -noprompt -alias ca-root -file "$W/ca-root.pem"
ks -importcert -noprompt -alias ec-root -file "$W/ec-root.pem"

# leaf ALIAS SIGNER KEYOPTS KU [GENCERT OPTIONS...]: a key entry signed by SIGNER
leaf() {
    local alias=$1 signer=$2 keyopts=$3 ku=$4
    shift 4
    ks -genkeypair -alias "$alias" $keyopts -validity $D -dname "CN=localhost, OU=$alias"
    ks -certreq -alias "$alias" | ca -gencert -alias "$signer" -ext ku=$ku -ext eku=serverAuth,clientAuth \
       -ext san=dns:localhost "$@" -rfc > "$W/$alias.pem"
    [ "$signer" = ca-int ] && cat "$W/ca-int.pem" >> "$W/$alias.pem"
    [ "$signer" = other-root ] && cat "$W/other-root.pem" >> "$W/$alias.pem"
    ks -importcert -noprompt -alias "$alias" -file "$W/$alias.pem"
}
RSA="-keyalg RSA -keysize 2048"
EC="-keyalg EC -groupname secp256r1"
leaf rsa ca-int "$RSA" digitalSignature,keyEncipherment -validity $D
leaf dsa ca-int "-keyalg DSA -keysize 2048" digitalSignature -validity $D
leaf ec ec-root "$EC" digitalSignature,keyAgreement -validity $D
leaf ecrsa ca-int "$EC" digitalSignature,keyAgreement -validity $D
leaf expired ca-int "$RSA" digitalSignature,keyEncipherment -startdate 2000/01/01 -validity 2
leaf other other-root "$RSA" digitalSignature,keyEncipherment -validity $D
ks -list | grep -i entry
