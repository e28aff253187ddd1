/*
 * The single hook that the engine's timer calls to flush pending alarms.
 */
package cse.common.alarm;

public interface AlarmSender {
  void send();
}
