/*
 * Holds one task record: its title, description and reward text, its number and whether it is a
 * main task. The full constructor always starts the task as not completed, while the empty one
 * leaves every field at its default.
 */
package unnamed;

/**
 * 任务数据
 * 
 *
 */
public final class ItemData
{
    public String reward;               // 任务奖励
    public String title;                // 任务名称
    public String description;          // 任务描述
    public int taskId;                  // 任务编号
    public boolean mainTask;            // 是否主线任务
    public boolean completed;           // 是否完成
    
    public ItemData()
    {
    }
    
    public ItemData(String title, String description, String reward, boolean mainTask, int taskId)
    {
        this.title = title;
        this.description = description;
        this.reward = reward;
        this.mainTask = mainTask;
        this.taskId = taskId;
        this.completed = false;
    }
}
