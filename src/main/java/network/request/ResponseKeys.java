package network.request;

public class ResponseKeys {
    public String successCode = "200";//成功
    public String codeKey = "code";//状态码
    public String returnCodeKey = "returnCode";//返回码
    public String dataKey = "data";//数据
    public String totalPageKey = "totalPage";//分页
    public String totalKey = "total";//分页
    public String listKey = "list";//一页的结果
    public String pageKey = "page";//页数
    public String pageSizeKey = "pageSize";//一页多少条
}
