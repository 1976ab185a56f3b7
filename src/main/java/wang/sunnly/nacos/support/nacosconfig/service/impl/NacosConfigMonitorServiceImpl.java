package wang.sunnly.nacos.support.nacosconfig.service.impl;

import java.util.concurrent.Executor;

import wang.sunnly.nacos.support.nacosconfig.service.NacosConfigMonitorService;

/**
 * 定义一个配置文件监听器的实现类(默认线程池)。
 */
public class NacosConfigMonitorServiceImpl implements NacosConfigMonitorService {
    @Override
    public void receiveConfigInfo(String configInfo) {

    }

    @Override
    public Executor getExecutor() {
        // Callers get null, so any use of this executor must handle its absence.
        return null;
    }
}
