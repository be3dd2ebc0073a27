# Sample role class for the puppet roles step.
class role::db {
  notify { 'role::db applied in production': }
}
