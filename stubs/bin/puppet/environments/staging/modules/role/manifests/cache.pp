# Sample role class for the puppet roles step (staging only).
class role::cache {
  notify { 'role::cache applied in staging': }
}
