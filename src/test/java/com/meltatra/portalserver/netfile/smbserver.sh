#!/usr/bin/env bash
# A Windows host for NetFile, on loopback: Debian's smbd on 127.0.0.3 (ports 445, 139), workgroup
# NETFILE, the share "files" (/tmp/netfile-hosts/smbuser) and the user smbuser / smb-secret (a
# system user without home). Its smb.conf and directories are in /tmp/netfile-smb.
# "smbserver.sh stop" ends it, and the RPC helper it starts on demand, by their pids. As root.
set -euo pipefail
D=/tmp/netfile-smb
if [ "${1:-}" = stop ]; then
  for f in $D/run/smbd.pid $D/run/samba-dcerpcd.pid; do
    pid=$(cat $f 2>/dev/null) || continue
    # only while that pid is still ours: its command names this smb.conf
    grep -qs "$D/smb.conf" /proc/$pid/cmdline && kill $pid
  done
  exit 0
fi
command -v smbd >/dev/null 2>&1 || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y samba; }
id smbuser >/dev/null 2>&1 || useradd -M smbuser
# the share starts empty: a run before this one may have left its files and folders
rm -rf /tmp/netfile-hosts/smbuser
mkdir -p $D/private $D/lock $D/state $D/cache $D/run /tmp/netfile-hosts/smbuser
chown smbuser /tmp/netfile-hosts/smbuser
cat > $D/smb.conf <<EOF
[global]
workgroup = NETFILE
interfaces = 127.0.0.3/8
bind interfaces only = yes
private dir = $D/private
lock directory = $D/lock
state directory = $D/state
cache directory = $D/cache
pid directory = $D/run
log file = $D/log
[files]
path = /tmp/netfile-hosts/smbuser
read only = no
EOF
printf 'smb-secret\nsmb-secret\n' | smbpasswd -c $D/smb.conf -s -a smbuser >/dev/null
smbd -D -s $D/smb.conf
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.3/445) 2>/dev/null && exit
  sleep 0.2
done
echo "smbd did not start: $D/log" >&2
exit 1
