/**
 * Plain field holder; all fields default to 0.
 */
public final class Counters {
  int first;
  int second;
  int third;
  int fourth;
  int fifth;
  int sixth;
}
