# Sample staging environment of the puppet stand-in (copied by setup-cm-standins to /etc/puppet/code/environments).
node default {
  notify { 'no role assigned to this node in staging': }
}
