package dev.calbevik.core.util

/**
 * Known Package URL (PURL) types from [PURL-TYPES](https://github.com/package-url/purl-spec/blob/master/PURL-TYPES.rst).
 */
const val KNOWN_PURL_TYPES: String = """
#--------------------------------------------------------------------------------------------------------#
# Maintained manually from https://raw.githubusercontent.com/package-url/purl-spec/master/PURL-TYPES.rst #
#--------------------------------------------------------------------------------------------------------#

alpm
apk
bitbucket
bitnami
cocoapods
cargo
composer
conan
conda
cpan
cran
deb
docker
gem
generic
github
golang
hackage
hex
huggingface
luarocks
maven
mlflow
npm
nuget
qpkg
oci
pub
pypi
rpm
swid
swift

#------------#
# Candidates #
#------------#

apache
android
atom
bower
brew
buildroot
carthage
chef
chocolatey
clojars
coreos
ctan
crystal
drupal
dtype
dub
elm
eclipse
gitea
gitlab
gradle
guix
haxe
helm
julia
melpa
meteor
nim
nix
opam
openwrt
osgi
p2
pear
pecl
perl6
platformio
ebuild
puppet
sourceforge
sublime
terraform
vagrant
vim
wordpress
yocto
"""
