package oracle.hadoop.sql.metrics;

import java.util.EnumMap;
import java.util.Map;

/**
 * Elapsed time of a task and of its sub tasks.
 */
public class TaskMetrics
{
  public enum TASK { GETINFO_BUILD, SPLITINFO_BUILD }

  private final String name;
  private final long startNanos = System.nanoTime();
  private long endNanos = -1;
  private final Map<TASK, TaskMetrics> subTasks = new EnumMap<TASK, TaskMetrics>(TASK.class);

  public TaskMetrics()
  {
    this("task");
  }

  private TaskMetrics(String name)
  {
    this.name = name;
  }

  public void startSubTask(TASK t)
  {
    subTasks.put(t, new TaskMetrics(t.name()));
  }

  public TaskMetrics getSubTask(TASK t)
  {
    return subTasks.get(t);
  }

  /** Ends the task (once) and returns its elapsed time in milliseconds. */
  public long end()
  {
    if (endNanos < 0) endNanos = System.nanoTime();
    return (endNanos - startNanos) / 1000000L;
  }

  public String getName()
  {
    return name;
  }
}
