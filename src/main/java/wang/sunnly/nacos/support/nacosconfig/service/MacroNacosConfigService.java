package wang.sunnly.nacos.support.nacosconfig.service;

import com.alibaba.nacos.api.exception.NacosException;

/**
 * Each call addresses one config entry by its dataId and group pair. The listener methods take no
 * listener argument, so the implementation decides which listener gets registered.
 */
public interface MacroNacosConfigService {
    /**
     * 获取配置
     *
     * @param dataId
     * @param group
     * @return
     * @throws NacosException
     */
    String getConfig(String dataId, String group) throws NacosException;

    /**
     * 发布配置
     *
     * @param dataId
     * @param group
     * @param content
     * @return
     * @throws NacosException
     */
    boolean publishConfig(String dataId, String group, String content) throws NacosException;

    /**
     * 删除配置
     *
     * @param dataId
     * @param group
     * @return
     * @throws NacosException
     */
    boolean removeConfig(String dataId, String group) throws NacosException;

    /**
     * 添加监听器
     *
     * @param dataId
     * @param group
     * @throws NacosException
     */
    void addConfigListener(String dataId, String group) throws NacosException;

    /**
     * 移除监听器
     * @param dataId
     * @param group
     * @throws NacosException
     */
    void removeConfigListener(String dataId, String group) throws NacosException;


}
