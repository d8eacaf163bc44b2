/*
 * Puts an application-level SSH config store and an optional project-level store behind one
 * manager. Each config goes to the store that matches its project-level flag, and reads merge the
 * two stores. Every mutating method wraps its work between startCollectingNotifications and
 * handleNotifications, so change events that either store fires during the batch only set pending
 * flags. When the nesting depth returns to zero, one sshConfigsChanged message is published.
 * Lookups try the project store first and fall back to the application store, and registration
 * reuses a matching entry rather than adding a duplicate.
 */
package com.intellij.ssh.config.unified;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.remote.PresentableId;
import com.intellij.ssh.Ssh;
import com.intellij.ssh.SshBackendLibrary;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class SshConfigManagerImpl implements SshConfigManager, Disposable {

  private static final Logger LOG = Logger.getInstance(SshConfigManagerImpl.class);
  /**
   * Present in both variants; every merged read and every application-level write goes through it.
   */
  @NotNull
  private final SshConfigManagerBase.App myAppBase;
  /**
   * Null in the application-level variant, so every project-only path checks or asserts it before
   * use.
   */
  @Nullable
  private final SshConfigManagerBase.Project myProjectBase;
  private SshConfigManagerBase.Listener myProjectListener;
  private SshConfigManagerBase.Listener myAppListener;
  /**
   * Nesting depth of open batches; a store callback publishes at once only when this is zero and
   * otherwise just records a pending flag.
   */
  private int myCollectingChangesLevel = 0;
  /**
   * Pending flags for the current batch; notifyListenersIfNeeded turns them into at most one
   * message and then clears both.
   */
  private boolean myHasAppChanges = false;
  private boolean myHasProjectChanges = false;

  /**
   * Private, so instances come only from the two nested variants; a null project gives a manager
   * over the application store alone. The listeners added here are removed in dispose.
   */
  private SshConfigManagerImpl(@Nullable Project project) {
    myAppBase = ApplicationManager.getApplication().getService(SshConfigManagerBase.App.class);
    myAppListener = new SshConfigManagerBase.Listener() {
      @Override
      public void changed(@NotNull ConfigsData data) {
        // Inside a batch the change is deferred; outside one, it is published at once on the
        // application bus.
        if (myCollectingChangesLevel > 0) {
          myHasAppChanges = true;
        }
        else {
          notifyListeners(true);
        }
      }
    };
    myAppBase.addChangeListener(myAppListener);

    if (project != null) {
      myProjectBase = project.getService(SshConfigManagerBase.Project.class);
      myProjectListener = new SshConfigManagerBase.Listener() {
        @Override
        public void changed(@NotNull ConfigsData data) {
          if (myCollectingChangesLevel > 0) {
            myHasProjectChanges = true;
          }
          else {
            notifyListeners(false);
          }
        }
      };
      myProjectBase.addChangeListener(myProjectListener);
    }
    else {
      myProjectBase = null;
    }
  }

  @Override
  public void removeDataConfig(@NotNull SshUiData data) {
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      LOG.assertTrue(myProjectBase != null);
      myProjectBase.removeFromSavedAndCurrent(data);
    }
    else {
      myAppBase.removeFromSavedAndCurrent(data);
    }
    data.getConfig().eraseAuthDataFromPasswordSafe();
    handleNotifications(false);
  }

  @Override
  public @NotNull @Unmodifiable List<SshConfig> getConfigs() {
    // Built from the merged last-saved list, not the current edits.
    return ContainerUtil.map(getLastSavedAndCurrentData().getLastSavedData(), uiData -> uiData.getConfig());
  }

  @NotNull
  @Override
  public ConfigsData getLastSavedAndCurrentData() {
    // Application data comes first, and project data is merged in through createMerged only when a
    // project store exists.
    ConfigsData data = myAppBase.getLastSavedAndCurrentData();
    if (myProjectBase != null) {
      data = data.createMerged(myProjectBase.getLastSavedAndCurrentData());
    }
    return data;
  }

  @NotNull
  private MessageBus getMessageBus() {
    // Uses the application bus when there is no project store or the store reports no project.
    return myProjectBase != null && myProjectBase.getProject() != null ? myProjectBase.getProject().getMessageBus() : ApplicationManager.getApplication().getMessageBus();
  }

  @Override
  public void setCurrentData(@NotNull List<SshUiData> newData, @NotNull Listener source) {
    startCollectingNotifications();

    // Partitions the entries by level; without a project store, no project-level entries are
    // expected, which the assertion checks.
    Split split = new Split(newData);
    if (myProjectBase != null) {
      myProjectBase.setCurrentData(split.myProjectData);
    }
    else {
      LOG.assertTrue(split.myProjectData.isEmpty());
    }
    myAppBase.setCurrentData(split.myAppData);

    handleNotifications(false);
  }

  @Override
  public void startCollectingNotifications() {
    // Pending flags are kept: changes left by an async handleNotifications are published by this
    // batch if it ends first.
    myCollectingChangesLevel++;
  }

  @Override
  public void handleNotifications(boolean async) {
    // Only the outermost call publishes. For example, addDataConfig called inside another batch
    // moves the depth 1→2→1 without publishing, and the outer call's 1→0 publishes once. Each call
    // must be paired with a startCollectingNotifications.
    myCollectingChangesLevel--;
    if (myCollectingChangesLevel == 0) {
      if (async) {
        // Publishing runs in a later event, and notifyListenersIfNeeded checks the depth again
        // because a new batch may have opened in the meantime; in that case the flags stay pending
        // for that batch.
        ApplicationManager.getApplication().invokeLater(() -> notifyListenersIfNeeded());
      }
      else {
        notifyListenersIfNeeded();
      }
    }
  }

  private void notifyListenersIfNeeded() {
    if (myCollectingChangesLevel == 0) {
      // Only one message goes out even when both flags are set: application changes win and use
      // the application bus, while project-only changes use the project bus when one exists.
      if (myHasAppChanges) {
        notifyListeners(true);
      }
      else if (myHasProjectChanges) {
        notifyListeners(false);
      }
      myHasAppChanges = false;
      myHasProjectChanges = false;
    }
  }

  private void notifyListeners(boolean applicationOnly) {
    // applicationOnly forces the application bus; otherwise getMessageBus chooses the bus.
    MessageBus bus = applicationOnly ? ApplicationManager.getApplication().getMessageBus() : getMessageBus();
    bus.syncPublisher(SSH_CONFIGS).sshConfigsChanged();
  }

  @Override
  public void applyData(@NotNull List<SshUiData> data, @Nullable Listener source) {
    startCollectingNotifications();

    Split split = new Split(data);
    if (myProjectBase != null) {
      myProjectBase.applyData(split.myProjectData);
    }
    else {
      LOG.assertTrue(split.myProjectData.isEmpty());
    }
    myAppBase.applyData(split.myAppData);

    handleNotifications(false);
  }

  @Override
  public void disposeCurrentData() {
    startCollectingNotifications();
    if (myProjectBase != null) {
      myProjectBase.applyLastSavedData();
    }
    myAppBase.applyLastSavedData();
    handleNotifications(false);
  }

  /**
   * Adds the entry to the store that matches its level, then saves its auth data to the password
   * safe, inside one batch.
   */
  private void addDataConfig(@NotNull SshUiData data) {
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      LOG.assertTrue(myProjectBase != null);
      myProjectBase.addToSavedAndCurrent(data);
    }
    else {
      myAppBase.addToSavedAndCurrent(data);
    }
    data.saveAuthDataToPasswordSafe();
    handleNotifications(false);
  }

  @NotNull
  public SshUiData moveDataConfig(@NotNull SshUiData data) {
    LOG.assertTrue(myProjectBase != null);
    startCollectingNotifications();
    if (data.getConfig().isProjectLevel()) {
      myProjectBase.removeFromSavedAndCurrent(data);
      myAppBase.addToSavedAndCurrent(data);
    }
    else {
      myProjectBase.addToSavedAndCurrent(data);
      myAppBase.removeFromSavedAndCurrent(data);
    }
    data.getConfig().setProjectLevel(!data.getConfig().isProjectLevel());
    handleNotifications(false);
    return data;
  }

  @Nullable
  public SshUiData findCurrentDataByName(@Nullable String name) {
    if (StringUtil.isEmpty(name)) {
      return null;
    }

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByDataName(name);
    }
    if (data == null) {
      data = myAppBase.findCurrentByDataName(name);
    }
    return data;
  }

  @Nullable
  public SshUiData findCurrentData(PresentableId id) {
    if (id == null) {
      return null;
    }

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByData(id);
    }
    if (data == null) {
      data = myAppBase.findCurrentByData(id);
    }
    return data;
  }

  @Nullable
  public SshUiData findCurrentDataById(@Nullable String id) {
    if (StringUtil.isEmpty(id)) {
      return null;
    }

    SshUiData data = null;
    if (myProjectBase != null) {
      data = myProjectBase.findCurrentByDataId(id);
    }
    if (data == null) {
      data = myAppBase.findCurrentByDataId(id);
    }
    return data;
  }

  @Override
  @NotNull
  public SshConfig register(boolean isProjectLevel,
                            @Nullable String host,
                            @Nullable String literalPort,
                            @Nullable String username,
                            AuthType authType,
                            @Nullable String password,
                            @Nullable String passphrase,
                            boolean savePassword,
                            boolean savePassphrase,
                            @Nullable String keyPath,
                            @Nullable String customName) {
    // Forces OpenSSH config usage on, unlike the overload that takes it as a parameter.
    return registerData(isProjectLevel, host, literalPort, username, authType, password, passphrase, savePassword, savePassphrase, true, keyPath, customName).getConfig();
  }

  @Override
  @NotNull
  public SshConfig register(boolean isProjectLevel,
                            @Nullable String host,
                            @Nullable String literalPort,
                            @Nullable String username,
                            AuthType authType,
                            @Nullable String password,
                            @Nullable String passphrase,
                            boolean savePassword,
                            boolean savePassphrase,
                            boolean useOpenSSHConfig,
                            @Nullable String keyPath,
                            @Nullable String customName) {
    return registerData(isProjectLevel, host, literalPort, username, authType, password, passphrase, savePassword, savePassphrase, useOpenSSHConfig, keyPath, customName).getConfig();
  }

  @NotNull
  public SshUiData register(@NotNull SshUiData data) {
    // Re-registers from the data's own fields, so a matching existing entry is merged and returned
    // instead of this object.
    return registerData(data.getConfig().isProjectLevel(), data.getHost(), data.getLiteralPort(), data.getUserName(), data.getAuthType(), data.getPassword(), data.getPassphrase(),
                        data.isStorePassword(), data.isStorePassphrase(), data.isOpenSshConfigUsageForced(), data.getPrivateKeyFile(), data.getConfig().getCustomName());
  }

  @NotNull
  private SshUiData registerData(boolean isProjectLevel,
                                @Nullable String host,
                                @Nullable String literalPort,
                                @Nullable String username,
                                AuthType authType,
                                @Nullable String password,
                                @Nullable String passphrase,
                                boolean savePassword,
                                boolean savePassphrase,
                                boolean useOpenSSHConfigForced,
                                @Nullable String keyPath,
                                @Nullable String customName) {
    // Project-level registration needs a project store, and this check guards the project lookup
    // below it.
    if (isProjectLevel && myProjectBase == null) {
      throw new IllegalStateException("Use project service for project-level configs");
    }
    SshConfig.AuthData authData = SshConfig.AuthData.create(password, passphrase, savePassword, savePassphrase);
    // Duplicates are searched only for a usable host and port. A project-level request checks the
    // project store and then the application store, matching on host, port, username and auth
    // type.
    if (isConfigured(host, literalPort)) {
      SshUiData existingData = null;
      if (isProjectLevel) {
        existingData = myProjectBase.findExistingData(host, literalPort, username, authType);
      }
      if (existingData == null) {
        existingData = myAppBase.findExistingData(host, literalPort, username, authType);
      }
      if (existingData != null) {
        // The key path is captured before the merge to learn which side won. For example, with
        // existing "a", registered "b" and a merge that keeps "a", retainedExisting is true and
        // retainedRegistered is false, and mergeAndSaveAuthData receives both flags.
        String existingKeyPath = existingData.getPrivateKeyFile();
        existingData.getConfig().mergeKeyPath(keyPath);
        boolean retainedExistingKeyPath = Objects.equals(existingKeyPath, existingData.getPrivateKeyFile());
        boolean retainedRegisteredKeyPath = Objects.equals(keyPath, existingData.getPrivateKeyFile());
        existingData.mergeAndSaveAuthData(authData, retainedExistingKeyPath, retainedRegisteredKeyPath);
        existingData.getConfig().mergeCustomName(customName);
        // A match is returned without adding a new entry or sending a notification from this
        // method.
        return existingData;
      }
    }

    // The port is passed as 0 and then replaced by the literal text, so the port string is kept as
    // given.
    SshConfig config = SshConfig.create(isProjectLevel, host, 0, username, authType, keyPath);
    config.setLiteralPort(literalPort);
    config.setOpenSshConfigUsageForced(useOpenSSHConfigForced);
    SshUiData data = new SshUiData(config, authData);
    // The custom name is set before the config is added, so the store and listeners see it.
    config.setCustomName(customName);
    // Adding publishes one notification and stores the auth data in the password safe.
    addDataConfig(data);
    return data;
  }

  @Nullable
  public SshConfig getConfigFromInitialMappingNameToId(@NotNull String initialName) {
    String id = null;
    if (myProjectBase != null) {
      id = myProjectBase.getIdFromInitialName(initialName);
    }
    if (id == null) {
      id = myAppBase.getIdFromInitialName(initialName);
    }

    if (id == null) return null;

    return findConfigById(id);
  }

  @Override
  public boolean isPassphraseMayBeRequired(String privateKeyPath) {
    return Ssh.isPassphraseMayBeRequired(privateKeyPath, SshBackendLibrary.get());
  }

  @Override
  public void dispose() {
    myAppBase.removeChangeListener(myAppListener);
    myAppListener = null;
    if (myProjectBase != null) {
      myProjectBase.removeChangeListener(myProjectListener);
      myProjectListener = null;
    }
  }

  /**
   * Requires a non-empty host and a non-empty port that parseSshPort maps to a value above -1;
   * otherwise no existing entry is searched for.
   */
  private static boolean isConfigured(@Nullable String host, @Nullable String literalPort) {
    if (StringUtil.isEmpty(host)) {
      return false;
    }
    if (StringUtil.isEmpty(literalPort)) {
      return false;
    }
    if (SshConfig.parseSshPort(literalPort) <= -1) {
      return false;
    }
    return true;
  }

  /**
   * Manager bound to a project, covering both the project and application stores.
   */
  public static final class ProjectLevel extends SshConfigManagerImpl {
    public ProjectLevel(@NotNull Project project) {
      super(project);
    }
  }

  /**
   * Manager over the application store only; project-level registration throws and project-level
   * moves fail the assertion.
   */
  public static final class AppLevel extends SshConfigManagerImpl {
    public AppLevel() {
      super(null);
    }
  }

  /**
   * Returns null for an empty name, otherwise the config of findCurrentDataByName's result.
   */
  public @Nullable SshConfig findConfigByName(String name) {
    if (StringUtil.isEmpty(name)) {
      return null;
    }
    @Nullable SshUiData data = findCurrentDataByName(name);
    return data == null ? null : data.getConfig();
  }

  /**
   * Returns null for an empty id, otherwise the config of findCurrentDataById's result.
   */
  public @Nullable SshConfig findConfigById(String id) {
    if (StringUtil.isEmpty(id)) {
      return null;
    }
    @Nullable SshUiData data = findCurrentDataById(id);
    return data == null ? null : data.getConfig();
  }

  public @Nullable SshConfig findConfig(@Nullable PresentableId id) {
    SshUiData data = findCurrentData(id);
    return data == null ? null : data.getConfig();
  }

  /**
   * Splits the given data into project-level and application-level parts.
   */
  private static final class Split {
    private final List<SshUiData> myProjectData;
    private final List<SshUiData> myAppData;

    /**
     * Each entry lands in exactly one list according to its level, and input order is kept within
     * each list.
     */
    private Split(@NotNull List<SshUiData> data) {
      myProjectData = new ArrayList<>();
      myAppData = new ArrayList<>();
      for (SshUiData datum : data) {
        if (datum.getConfig().isProjectLevel()) {
          myProjectData.add(datum);
        }
        else {
          myAppData.add(datum);
        }
      }
    }
  }
}
