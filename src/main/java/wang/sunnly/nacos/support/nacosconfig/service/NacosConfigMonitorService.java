package wang.sunnly.nacos.support.nacosconfig.service;

import java.util.concurrent.Executor;

/**
 * 通过该接口接口及其实现类来获取到监控到的配置信息
 */
public interface NacosConfigMonitorService {
    /**
     * 声明接收配置信息的函数
     *
     * @param configInfo
     */
    void receiveConfigInfo(final String configInfo);

    /**
     * 声明获取线程池的函数
     *
     * @return
     */
    Executor getExecutor();
}
