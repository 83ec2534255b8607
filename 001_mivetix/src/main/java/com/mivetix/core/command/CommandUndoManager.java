/*
 * Keeps undo and redo history as two deques whose head is the newest record. Recording pushes onto
 * the undo deque and clears redo; undo runs a record's inverse operation through the executor and
 * moves the record to redo; redo re-runs the original command and moves it back. Both paths block
 * on the executor's result and restore the record's place when the run fails or throws. Records
 * sharing a merge key can be folded into one, either as they arrive or on demand, keeping the
 * oldest inverse so that one undo reverts the whole run. Checkpoints remember an undo depth, and
 * rolling back discards newer records without running their inverses.
 */
package com.mivetix.core.command;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 命令撤销/重做管理器。
 * <p>
 * 维护命令执行历史栈，支持撤销和重做操作。
 * 可存储任意操作数据，支持记录合并和回滚到检查点。
 * </p>
 */
public final class CommandUndoManager {

    private static final Logger log = LoggerFactory.getLogger(CommandUndoManager.class);

    /** 默认最大历史长度 */
    private static final int DEFAULT_MAX_HISTORY = 100;

    /** 逆操作描述 */
    public record Operation(String commandId, Map<String, Object> args) {
        /**
         * Map.copyOf makes args unmodifiable and throws on null keys or values; a null map becomes
         * an empty one.
         */
        public Operation {
            Preconditions.checkNotNull(commandId, "commandId must not be null");
            args = args != null ? Map.copyOf(args) : Map.of();
        }
    }

    /** 命令执行记录 */
    public record CommandRecord(
        String commandId,
        String executionId,
        long timestamp,
        Map<String, Object> args,
        Operation inverseOperation,
        boolean checkpoint,
        Optional<String> mergeKey
    ) {
        /**
         * A null mergeKey becomes Optional.empty(), so the code below can call isPresent() without
         * a null check.
         */
        public CommandRecord {
            Preconditions.checkNotNull(commandId, "commandId must not be null");
            Preconditions.checkNotNull(executionId, "executionId must not be null");
            args = args != null ? Map.copyOf(args) : Map.of();
            mergeKey = mergeKey != null ? mergeKey : Optional.empty();
        }

        /**
         * Both factories stamp the current time and set checkpoint to false; only tryMerge carries
         * an existing checkpoint flag forward.
         */
        public static CommandRecord of(String commandId, String executionId, Map<String, Object> args, Operation inverse) {
            return new CommandRecord(commandId, executionId, System.currentTimeMillis(), args, inverse, false, Optional.empty());
        }

        /**
         * A null mergeKey is allowed here and gives an empty Optional.
         */
        public static CommandRecord of(String commandId, String executionId, Map<String, Object> args, Operation inverse, String mergeKey) {
            return new CommandRecord(commandId, executionId, System.currentTimeMillis(), args, inverse, false, Optional.ofNullable(mergeKey));
        }
    }

    /** 检查点计数器 */
    private static final AtomicLong checkpointCounter = new AtomicLong(0);

    /**
     * The head is the newest record: pushes use addFirst and pruning drops from the tail, so
     * getUndoStack lists the newest first. Neither deque is synchronized.
     */
    private final Deque<CommandRecord> undoStack = new ArrayDeque<>();
    private final Deque<CommandRecord> redoStack = new ArrayDeque<>();
    /**
     * Maps a checkpoint id to the undo depth when it was created; entries stay after a rollback,
     * so the same checkpoint can be rolled back to again.
     */
    private final Map<String, Integer> checkpointMap = new ConcurrentHashMap<>();
    private final CommandExecutor executor;
    /**
     * Upper bound on undo records, enforced by prune after each push and by setMaxHistory; nothing
     * here bounds the redo deque.
     */
    private int maxHistory = DEFAULT_MAX_HISTORY;

    /**
     * 创建撤销管理器。
     *
     * @param executor 命令执行器
     */
    public CommandUndoManager(CommandExecutor executor) {
        this.executor = Preconditions.checkNotNull(executor, "executor must not be null");
    }

    public CommandExecutor executor() {
        return executor;
    }

    /**
     * 记录命令执行。
     *
     * @param commandId 命令 ID
     * @param args      参数
     * @param inverse   逆操作
     */
    public void recordExecution(String commandId, Map<String, Object> args, Operation inverse) {
        Preconditions.checkNotNull(commandId, "commandId must not be null");
        Preconditions.checkNotNull(inverse, "inverse must not be null");

        // The execution id is "undo-" plus the first eight characters of a random UUID's text,
        // which are hex digits.
        CommandRecord record = CommandRecord.of(commandId, "undo-" + UUID.randomUUID().toString().substring(0, 8),
            args, inverse);
        pushUndo(record);
    }

    /**
     * 记录带合并键的命令执行。
     *
     * @param commandId 命令 ID
     * @param args      参数
     * @param inverse   逆操作
     * @param mergeKey  合并键
     */
    public void recordExecution(String commandId, Map<String, Object> args, Operation inverse, String mergeKey) {
        Preconditions.checkNotNull(commandId, "commandId must not be null");
        Preconditions.checkNotNull(inverse, "inverse must not be null");

        CommandRecord record = CommandRecord.of(commandId, "undo-" + UUID.randomUUID().toString().substring(0, 8),
            args, inverse, mergeKey);
        // Unlike the three-argument form, this may replace the top record instead of pushing a new
        // one; see tryMerge.
        tryMerge(record, mergeKey);
    }

    /** 执行撤销操作 */
    public CommandExecutor.ExecutionResult undo() {
        if (!canUndo()) {
            return CommandExecutor.ExecutionResult.failure("undo", Map.of(), "Undo stack is empty");
        }

        // The record moves to the redo stack before the inverse runs. A thrown exception from
        // execute or join, or a failure result, moves it back.
        CommandRecord record = undoStack.pollFirst();
        redoStack.addFirst(record);

        log.info("Undoing command: {} ({})", record.commandId(), record.executionId());

        try {
            // join blocks the calling thread until the inverse has finished.
            CommandExecutor.ExecutionResult result = executor.execute(record.inverseOperation().commandId(),
                record.inverseOperation().args()).join();
            if (!result.success()) {
                undoStack.addFirst(record);
                redoStack.removeFirst();
            }
            return result;
        } catch (Exception e) {
            log.error("Undo failed for command: {}", record.commandId(), e);
            // 发生异常时，重新压回栈中
            undoStack.addFirst(record);
            redoStack.removeFirst();
            // The failure result names the original command and its args, not the inverse that was
            // attempted.
            return CommandExecutor.ExecutionResult.failure(record.commandId(), record.args(), "Undo failed: " + e.getMessage());
        }
    }

    /** 执行重做操作 */
    public CommandExecutor.ExecutionResult redo() {
        if (!canRedo()) {
            return CommandExecutor.ExecutionResult.failure("redo", Map.of(), "Redo stack is empty");
        }

        CommandRecord record = redoStack.pollFirst();
        undoStack.addFirst(record);

        log.info("Redoing command: {} ({})", record.commandId(), record.executionId());

        try {
            // Redo re-runs the original command with its recorded args rather than an inverse; on
            // a failure result or an exception the record goes back to the redo head.
            CommandExecutor.ExecutionResult result = executor.execute(record.commandId(), record.args()).join();
            if (!result.success()) {
                undoStack.removeFirst();
                redoStack.addFirst(record);
            }
            return result;
        } catch (Exception e) {
            log.error("Redo failed for command: {}", record.commandId(), e);
            undoStack.removeFirst();
            redoStack.addFirst(record);
            return CommandExecutor.ExecutionResult.failure(record.commandId(), record.args(), "Redo failed: " + e.getMessage());
        }
    }

    /** 是否可以撤销 */
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /** 是否可以重做 */
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /** 获取撤销栈（最新在前） */
    public java.util.List<CommandRecord> getUndoStack() {
        return java.util.List.copyOf(undoStack);
    }

    /** 获取重做栈（最新在前） */
    public java.util.List<CommandRecord> getRedoStack() {
        return java.util.List.copyOf(redoStack);
    }

    /** 设置最大历史长度 */
    public void setMaxHistory(int max) {
        // Zero or negative limits are rejected; a lower limit trims at once, e.g. going from 100
        // to 10 with 40 records drops the 30 oldest.
        Preconditions.checkArgument(max > 0, "maxHistory must be positive");
        this.maxHistory = max;
        prune();
    }

    /** 清除全部历史 */
    public void clearHistory() {
        undoStack.clear();
        redoStack.clear();
        checkpointMap.clear();
        log.info("Undo/redo history cleared");
    }

    /**
     * 创建检查点（快照撤销栈大小）。
     *
     * @return 检查点 ID
     */
    public String createCheckpoint() {
        // The counter is static, so ids are unique across every manager in the process:
        // checkpoint-1, checkpoint-2 and so on.
        String checkpointId = "checkpoint-" + checkpointCounter.incrementAndGet();
        // Only the depth is saved, not the records; rollback later trims the undo deque back to
        // this count.
        checkpointMap.put(checkpointId, undoStack.size());
        log.info("Created checkpoint: {} (stack depth: {})", checkpointId, undoStack.size());
        return checkpointId;
    }

    /**
     * 回滚到指定检查点。
     *
     * @param checkpointId 检查点 ID
     */
    public void rollbackToCheckpoint(String checkpointId) {
        Preconditions.checkNotNull(checkpointId, "checkpointId must not be null");

        Integer targetDepth = checkpointMap.get(checkpointId);
        if (targetDepth == null) {
            throw new IllegalArgumentException("Checkpoint not found: " + checkpointId);
        }
        // If undo calls have made the stack shallower than the saved depth, there is nothing newer
        // to discard and the rollback throws.
        if (targetDepth > undoStack.size()) {
            throw new IllegalStateException("Cannot rollback: checkpoint is ahead of current undo stack");
        }

        // 移除检查点之后（较新）的记录
        while (undoStack.size() > targetDepth) {
            undoStack.pollFirst();
        }

        // 清空重做栈（因为是历史回退）
        redoStack.clear();

        log.info("Rolled back to checkpoint: {} (stack depth: {})", checkpointId, undoStack.size());
    }

    /**
     * 合并最近 N 条具有相同合并键的记录。
     * 合并后的记录保留第一条的逆操作和最后一条的完成信息。
     *
     * @param mergeKey  合并键
     * @param maxMerge  最大合并数量
     */
    public void mergeRecords(String mergeKey, int maxMerge) {
        Preconditions.checkNotNull(mergeKey, "mergeKey must not be null");
        Preconditions.checkArgument(maxMerge > 1, "maxMerge must be greater than 1");

        java.util.List<CommandRecord> toMerge = new java.util.ArrayList<>();

        // 从栈顶开始收集具有相同合并键的记录
        for (CommandRecord record : undoStack) {
            if (record.mergeKey().isPresent() && record.mergeKey().get().equals(mergeKey)) {
                toMerge.add(record);
                if (toMerge.size() >= maxMerge) {
                    break;
                }
            } else {
                // 遇到不同的合并键，停止收集
                break;
            }
        }

        // A single matching record, or none, leaves the stack unchanged.
        if (toMerge.size() < 2) {
            return; // 不需要合并
        }

        // 合并：第一条的逆操作保留，最后一条的信息保留
        CommandRecord first = toMerge.get(toMerge.size() - 1);
        CommandRecord last = toMerge.get(0);

        // 从栈中移除所有待合并的记录
        for (CommandRecord r : toMerge) {
            // Deque.remove deletes the first element equal to r, searching from the head.
            undoStack.remove(r);
        }

        // 创建合并后的新记录
        Operation mergedInverse = new Operation(first.inverseOperation().commandId(),
            first.inverseOperation().args());
        Map<String, Object> mergedArgs = new HashMap<>(first.args());
        mergedArgs.put("mergedCount", toMerge.size());

        // checkpoint is reset to false. Unlike tryMerge, records with different command ids but
        // the same key are folded together here.
        CommandRecord merged = new CommandRecord(
            first.commandId(),
            first.executionId(),
            last.timestamp(),
            mergedArgs,
            mergedInverse,
            false,
            Optional.of(mergeKey)
        );

        // The merged record goes back at the head, where the run was, so the next undo reverts
        // every merged step with one inverse.
        undoStack.addFirst(merged);

        log.info("Merged {} records with key '{}'", toMerge.size(), mergeKey);
    }

    // ---- private helpers ----

    private void pushUndo(CommandRecord record) {
        // A new record ends the redo branch, then any records beyond maxHistory are dropped from
        // the oldest end.
        undoStack.addFirst(record);
        // 新操作清空重做栈
        redoStack.clear();
        prune();
    }

    private void tryMerge(CommandRecord record, String mergeKey) {
        // A null or blank key means no merging and falls back to a normal push.
        if (mergeKey == null || mergeKey.isBlank()) {
            pushUndo(record);
            return;
        }

        CommandRecord top = undoStack.peekFirst();
        // Merging needs both the same key and the same commandId on the current top record.
        if (top != null && top.mergeKey().isPresent() && top.mergeKey().get().equals(mergeKey)
            && top.commandId().equals(record.commandId())) {
            // 替换栈顶
            undoStack.pollFirst();
            // The top's inverse is kept because it returns to the state before the first step of
            // the run.
            Operation mergedInverse = new Operation(top.inverseOperation().commandId(),
                top.inverseOperation().args());
            Map<String, Object> mergedArgs = new HashMap<>(top.args());
            // Newer args override older ones with the same name.
            mergedArgs.putAll(record.args());
            // Counts merged steps: the first merge writes 2, since an unmerged top has no
            // mergedCount, and each later merge adds one, giving 3 after three recordings.
            mergedArgs.put("mergedCount", top.args().get("mergedCount") instanceof Integer n ? n + 1 : 2);

            CommandRecord merged = new CommandRecord(
                record.commandId(),
                record.executionId(),
                record.timestamp(),
                mergedArgs,
                mergedInverse,
                top.checkpoint(),
                Optional.of(mergeKey)
            );
            // The replacement keeps the stack the same size, so no prune is needed here.
            undoStack.addFirst(merged);
            log.debug("Merged consecutive records with key '{}'", mergeKey);
        } else {
            pushUndo(record);
        }
    }

    private void prune() {
        // pollLast removes the oldest record; with maxHistory 100, the 101st push drops the first
        // one recorded.
        while (undoStack.size() > maxHistory) {
            undoStack.pollLast();
        }
    }
}
