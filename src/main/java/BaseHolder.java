// Base of BufferHolder; holds nothing itself
class BaseHolder {
}
