package socket

/** The chat socket's connection changes, posted on the EventBus. */
enum class SocketEvent { CONNECTED, DISCONNECTED }
