package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.module.AppManager;
import io.selvedex.sdk.component.module.DeeplinkState;
import io.selvedex.sdk.component.module.DeviceInfoProvider;
import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.core.base.SdkComponent;
import io.selvedex.sdk.core.base.SessionSettings;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.DomainService;

/**
 * Access point for SDK components. Getters throw ComponentException when a component cannot be
 * built, such as before the context is set. getLogger() declares no exception and must always
 * return a logger. In ComponentContainer, initialize() must run before the session manager, app
 * manager, user manager or event queue getters.
 */
public interface ComponentLocator {
    /**
     * 안드로이드 {@link Context}
     *
     * @return 컨텍스트
     * @throws ComponentException
     */
    Context getContext() throws ComponentException;

    /**
     * 안드로이드 컨텍스트를 설정합니다
     *
     * @param context 안드로이드 앱컨텍스트
     */
    void setContext(final Context context);

    /**
     * SDK 사용자 속성관리자
     *
     * @return 사용자 속성관리자
     * @throws ComponentException
     */
    UserPropertyManager getSessionManager() throws ComponentException;

    /**
     * SDK 구성정보를 설정합니다
     *
     * @param configuration SDK 구성정보
     */
    void setConfiguration(final SdkConfiguration configuration);

    /**
     * 앱관리자
     *
     * @return 앱관리자 객체
     * @throws ComponentException
     */
    AppManager getAppManager() throws ComponentException;

    /**
     * 사용자관리자
     *
     * @return 사용자관리자
     * @throws ComponentException
     */
    DeeplinkState getUserManager() throws ComponentException;

    /**
     * 안드로이드 로그 객체 반환
     *
     * @return 안드로이드 로그
     */
    Logger getLogger();

    /**
     * SDK 환경설정 저장소
     *
     * @return SDK 환경설정 저장소
     * @throws ComponentException
     */
    DataRegistry getPreferenceStore() throws ComponentException;

    /**
     * 세션 기록자
     *
     * @return 세션 기록자
     * @throws ComponentException
     */
    SdkComponent getSessionDispatcher() throws ComponentException;

    /**
     * 요청 팩토리 생성자
     *
     * @return 요청 팩토리 생성자
     * @throws ComponentException
     */
    SessionSettings getRequestFactory() throws ComponentException;

    /**
     * 이벤트 처리자
     *
     * @return 이벤트 처리자
     * @throws ComponentException
     */
    DomainService getEventProcessor() throws ComponentException;

    /**
     * 이벤트 대기열 객체
     *
     * @return 이벤트 대기열
     * @throws ComponentException
     */
    EventQueue getEventQueue() throws ComponentException;

    /**
     * 장착된 안드로이드 디바이스 정보 객체
     *
     * @return 장착된 안드로이드 디바이스 정보
     * @throws ComponentException
     */
    DeviceInfoProvider getDeviceInfo() throws ComponentException;

    /**
     * 이벤트 샘플러 객체
     *
     * @return 이벤트 샘플러 객체
     * @throws ComponentException
     */
    EventSampler getEventSampler() throws ComponentException;

    /**
     * 컴포넌트 모듈 초기화 시작
     */
    void initialize();

    /**
     * 컴포넌트 모듈 해제
     */
    void release();

    /**
     * 컴포넌트 초기화 예외
     */
    final class ComponentException extends Exception {
        /**
         * 생성자. 오류메세지 입력
         *
         * @param message 오류메세지
         */
        public ComponentException(final String message) {
            // A checked exception, so every getter caller must handle it.
            super(message);
        }
    }
}
