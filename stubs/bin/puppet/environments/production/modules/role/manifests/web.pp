# Sample role class for the puppet roles step.
class role::web {
  notify { 'role::web applied in production': }
}
