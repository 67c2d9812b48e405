package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.EventNotifier;
import io.selvedex.sdk.component.session.FirstOpenTracker;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.tracking.SessionManager;
import io.selvedex.sdk.configuration.ABXContext;
import io.selvedex.sdk.collector.AppInfoProvider;
import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.core.collector.EventTracker;
import io.selvedex.sdk.collector.SessionTimer;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.storage.prefs.DataStorage;
import io.selvedex.sdk.storage.prefs.PrefsStore;
import io.selvedex.sdk.domain.SdkController;

/**
 * ComponentRegistry 인터페이스의 구현 클래스입니다.
 * 서비스 위치 패턴(Service Locator Pattern)을 구현하여 컴포넌트 간의 의존성을 관리합니다.
 * Lazy 초기화를 통해 필요한 시점에 컴포넌트를 생성합니다.
 */
public final class ServiceLocator implements ComponentRegistry {

    /** 애플리케이션 컨텍스트 */
    private Context context;

    /** 애드릭스 설정 컨텍스트 */
    private ABXContext configuration;

    /** 로깅 컴포넌트 */
    private LazyValue<Logger> loggerProvider = LazyValue
            .of(() -> new ConsoleLogger());

    /** 로컬 저장소 컴포넌트 */
    private LazyValue<DataStorage> storeProvider = LazyValue
            .of(() -> new PrefsStore(getContext()));

    /** 데이터 스토리지 컴포넌트 */
    private LazyValue<DataRegistry> storageProvider = LazyValue
            .of(() -> new DataRegistry(getLocalStore(), getDeviceInfo()));

    /** 리포지토리 컴포넌트 */
    private LazyValue<SdkController> repositoryProvider = LazyValue
            .of(() -> new RepositoryImpl(this));

    /** 세션 사용자 속성 관리 컴포넌트 */
    private LazyValue<UserPropertyManager> sessionProvider;

    /** 요청 빌더 컴포넌트 */
    private LazyValue<DeviceInfoCollector> requestBuilderProvider = LazyValue
            .of(() -> new DeviceInfoCollector(getStorage(), getContext()));

    /** 요청 인코더 컴포넌트 */
    private LazyValue<AppInfoProvider> requestEncoderProvider = LazyValue
            .of(() -> new AppInfoProvider(getStorage(), getContext()));

    /** 이벤트 전송 컴포넌트 */
    private LazyValue<EventSender> eventSenderProvider = LazyValue
            .of(() -> new EventDispatcher(getStorage(), getContext(), getPolicy()));

    /** 데이터 추적 컴포넌트 */
    private LazyValue<EventTracker> senderProvider;

    /** 딥링크 검증 컴포넌트 */
    private LazyValue<DeeplinkValidator> deeplinkProvider;

    /** 추적 정보 추적 컴포넌트 */
    private LazyValue<InstallInfoCollector> trackerProvider = LazyValue
            .of(() -> new InstallInfoCollector(getStorage(), getContext()));

    /** 활동 콜렉션 컴포넌트 */
    private LazyValue<EventNotifier> collectorProvider;

    /** 첫 오픈 추적 컴포넌트 */
    private LazyValue<FirstOpenTracker> identifierProvider = LazyValue
            .of(() -> new FirstOpenTracker(getStorage(), getSettings()));

    /** 세션 관리 컴포넌트 */
    private LazyValue<SessionManager> trackerDataProvider;

    /** 이벤트 배치 컴포넌트 */
    private LazyValue<EventBatcher> deviceProvider;

    /** 이벤트 큐 컴포넌트 */
    private LazyValue<EventPackageQueue> deviceInfoProvider;

    /** 이벤트 데이터베이스 컴포넌트 */
    private LazyValue<EventDatabase> eventDatabaseProvider = LazyValue
            .of(() -> EventDatabase.create(getContext()));

    /**
     * 애플리케이션 컨텍스트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컨텍스트가 설정되지 않은 경우
     */
    @Override
    public final Context getContext() throws ComponentRegistry.ComponentException {
        // Providers call this lazily, so a missing context surfaces as ComponentException on first
        // use of a component, not when this object is constructed.
        if (context == null) {
            throw new ComponentRegistry.ComponentException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
        }
        return context;
    }

    /**
     * 애플리케이션 컨텍스트를 설정합니다.
     *
     * @param ctx 설정할 컨텍스트
     */
    @Override
    public final void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * 세션 사용자 속성 관리 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final UserPropertyManager getSession() throws ComponentRegistry.ComponentException {
        // This provider and the others assigned in initialize() are null before initialize() and
        // after release(). Calling such a getter then throws NullPointerException.
        return sessionProvider.get();
    }

    /**
     * 애드릭스 설정 컨텍스트를 설정합니다.
     *
     * @param configuration 설정할 ABXContext
     */
    @Override
    public final void setConfiguration(ABXContext configuration) {
        this.configuration = configuration;
    }

    /**
     * 세션 관리 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final SessionManager getRequester() throws ComponentRegistry.ComponentException {
        return this.trackerDataProvider.get();
    }

    /**
     * 활동 콜렉션 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final EventNotifier getPreferences() throws ComponentRegistry.ComponentException {
        return collectorProvider.get();
    }

    /**
     * 로깅 컴포넌트를 반환합니다.
     *
     * @return Logger 컴포넌트
     */
    @Override
    public final Logger getDeviceInfo() {
        // This getter never throws. On failure it returns a new ConsoleLogger that is not stored,
        // so each failing call yields a different instance.
        try {
            return loggerProvider.get();
        } catch (ComponentRegistry.ComponentException exception) {
            return new ConsoleLogger();
        }
    }

    /**
     * 데이터 스토리지 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final DataRegistry getStorage() throws ComponentRegistry.ComponentException {
        return this.storageProvider.get();
    }

    /**
     * 요청 빌더 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final DeviceInfoCollector getPolicy() throws ComponentRegistry.ComponentException {
        return this.requestBuilderProvider.get();
    }

    /**
     * 요청 인코더 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final AppInfoProvider getSender() throws ComponentRegistry.ComponentException {
        return this.requestEncoderProvider.get();
    }

    /**
     * 데이터 추적 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final EventTracker getTracker() throws ComponentRegistry.ComponentException {
        return senderProvider.get();
    }

    /**
     * 리포지토리 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final SdkController getSettings() throws ComponentRegistry.ComponentException {
        return this.repositoryProvider.get();
    }

    /**
     * 이벤트 배치 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final EventBatcher getEventBatcher() throws ComponentRegistry.ComponentException {
        return this.deviceProvider.get();
    }

    /**
     * 첫 오픈 추적 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    @Override
    public final FirstOpenTracker getRequestQueue() throws ComponentRegistry.ComponentException {
        return this.identifierProvider.get();
    }

    /**
     * 모든 컴포넌트를 초기화합니다.
     * 각 컴포넌트의 의존성을 설정합니다.
     */
    @Override
    public final void initialize() {

        // These are lambdas, so assignment order here does not matter. All must be set before the
        // first get, and actual construction order follows first use.
        sessionProvider = LazyValue.of(() -> new UserPropertyManager(getLocalStore(),
                getDeviceInfo(), getStorage()));

        deeplinkProvider = LazyValue.of(() -> new DeeplinkValidator(getStorage()));

        // trackerProvider is read directly rather than through a getter; it is assigned at field
        // initialization, so it is never null here.
        trackerDataProvider = LazyValue.of(() -> new SessionManager(getStorage(),
                trackerProvider.get(), getSettings(), getDeeplinkValidator()));

        collectorProvider = LazyValue.of(() -> new EventNotifier(getStorage(), getDeeplinkValidator()));

        // The EventDatabase comes from a field-initialized provider, so it is available even
        // before initialize() runs.
        senderProvider = LazyValue.of(() -> new EventTracker(getStorage(), getSession(),
                eventDatabaseProvider.get(), getIdentifierManager()));

        deviceInfoProvider = LazyValue.of(() -> new EventPackageQueue(eventSenderProvider.get(), getStorage()));

        deviceProvider = LazyValue.of(() -> new EventBatcher(getIdentifierManager(), new SessionTimer()));
    }

    /**
     * 모든 컴포넌트를 해제합니다.
     * 라이프사이클 작업을 중지하고 컴포넌트 참조를 제거합니다.
     */
    @Override
    public final void release() {
        // Lifecycle work is stopped before the providers are cleared. Field-initialized providers
        // (store, storage, logger, database and others) are not cleared, so whatever they hold
        // survives a release followed by initialize.
        LifecycleRegistry.LifecycleRegistryHolder.getInstance().stopAll();

        sessionProvider = null;
        deeplinkProvider = null;
        trackerDataProvider = null;
        collectorProvider = null;
        senderProvider = null;
        deviceInfoProvider = null;
        deviceProvider = null;
    }

    /**
     * 로컬 저장소 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    private DataStorage getLocalStore()
            throws ComponentRegistry.ComponentException {

        // The first call builds PrefsStore, which fixes its preferences file name at that point.
        // getContext() must already be set.
        return this.storeProvider.get();
    }

    /**
     * 딥링크 검증 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    private DeeplinkValidator getDeeplinkValidator()
            throws ComponentRegistry.ComponentException {

        return this.deeplinkProvider.get();
    }

    /**
     * 이벤트 큐 컴포넌트를 반환합니다.
     *
     * @throws ComponentRegistry.ComponentException 컴포넌트 생성 중 오류 발생 시
     */
    private EventPackageQueue getIdentifierManager()
            throws ComponentRegistry.ComponentException {

        return this.deviceInfoProvider.get();
    }
}
